/*
 * Edits a wrapper's icon inside the property sheet using a panel with a label and a "Select..."
 * button. The button opens a file chooser that shows directories and .jpg, .gif and .bmp files.
 * The chosen image is set on the edited DynamicPropertySetWrapper and shown in the label. The
 * renderer and the editor both refresh the label from the bean and return the same panel, so the
 * bean must be a DynamicPropertySetWrapper.
 */
package pelrimex.plugins.gne.adapters;

import com.solravio.editors.CustomEditorSupport;
import com.developmentontheedge.application.Application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class IconPropertyEditor extends CustomEditorSupport
{
	protected JPanel		panel;
	protected JButton		editButton;
	protected JLabel		label;
	protected Component		parent;
	protected String		title = "Icon Editor";
	
	public IconPropertyEditor()
	{
		panel = new JPanel(new BorderLayout(3, 0));
		panel.setOpaque(false);
		editButton = new JButton("Select...");
		label = new JLabel("");
		panel.add(editButton, BorderLayout.EAST);
		panel.add(label, BorderLayout.WEST);
		
		// Add listener
		editButton.addActionListener(new ActionListener()
		{

			public void actionPerformed( ActionEvent e )
			{
				editButtonAction();
			}
		});
		
		
	}
	
	public void editButtonAction()
	{
		try
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter( new FileFilter()
			{
				public boolean accept( File file )
				{
					// Directories pass the filter so the user can navigate into them.
					if( file.isDirectory() )
						return true;
					if( file.isFile() && null != file.getName() )
					{
						// Lower-casing lets "LOGO.GIF" match ".gif" as well.
						String fileName = file.getName().toLowerCase();
						String[] extensions = new String[]{".jpg", ".gif", ".bmp"};
						for( String extension : extensions )
						{
							if( fileName.endsWith( extension ) )
								return true;
						}
					}
					return false;
				}

				public String getDescription()
				{
					return "icons";
				}
			} );
			chooser.setMultiSelectionEnabled( false );
			int res = chooser.showOpenDialog( Application.getApplicationFrame( "graphic notations editor" ) );
			if( res == JFileChooser.APPROVE_OPTION )
			{
				File file = chooser.getSelectedFile();
				// The canonical path resolves relative parts before loading. The wrapper's setIcon
				// also stores the icon in the diagram type's view builder.
				ImageIcon icon = new ImageIcon(file.getCanonicalPath());
				((DynamicPropertySetWrapper)getBean()).setIcon(icon);
				label.setIcon(icon);
			}
		}
		catch( Throwable t )
		{
			// Any failure, including a bean of another type, is reported in a dialog instead of
			// escaping from the button's event handler.
			JOptionPane.showMessageDialog( panel, "Cannot set the icon: " + t, title, JOptionPane.ERROR_MESSAGE );
		}
	}
	
	
	public Component getCustomRenderer(Component parent, boolean isSelected, boolean hasFocus)
	{
		label.setIcon(((DynamicPropertySetWrapper)getBean()).getIcon());
		return panel;
	}
	public Component getCustomEditor(Component parent, boolean isSelected)
	{
		label.setIcon(((DynamicPropertySetWrapper)getBean()).getIcon());
		this.parent = parent;
		return panel;
	}
}
