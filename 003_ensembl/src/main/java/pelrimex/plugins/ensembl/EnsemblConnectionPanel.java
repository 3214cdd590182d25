/*
 * Builds an abstract Swing form for Ensembl database connection settings: host, port, a choice
 * between an exact database name and a database-name prefix, login and password, plus Connect and
 * Cancel buttons that call the subclass's connect() and cancel(). The constructor stores the given
 * values, falling back to defaults, and then builds the button panel before the form. The host,
 * port, database, prefix and login fields, and the prefix checkbox, each update a valid flag and
 * rerun validateConnectionSettings(). That method enables or disables Connect and shows the first
 * problem in the status label. Edited text stays in the text fields, because the host, port and
 * other value fields keep only the initial settings.
 */
package pelrimex.plugins.ensembl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Panel contains gui objects which provide information for connection with ensembl data base.
 */
public abstract class EnsemblConnectionPanel extends JPanel
{
    ////////////////////////////////////////////////////////////////////////////
    //Internal variables
    //

    protected String host = "ensembldb.ensembl.org";
    /**
     * Default port, kept when the constructor's port is outside 1..65535.
     */
    protected int port = 3306;
    /**
     * When true, database_prefix is the active setting and only its flag is checked by validation;
     * the checkbox toggles it.
     */
    protected boolean usePrefix = true;
    /**
     * When init receives a database name, exactly one of database and database_prefix gets it and
     * the other becomes null; with no name both keep these defaults.
     */
    protected String database = null;
    protected String database_prefix = "homo_sapiens_core";
    protected String user = "anonymous";
    /**
     * Empty by default; a null argument keeps it, while any non-null argument, even an empty one,
     * replaces it.
     */
    protected String password = "";

    /**
     * Lookups through this bundle return the key itself when no text is found.
     */
    protected MessageBundle messageBundle = new MessageBundle();

    protected JTextField hostField = null;
    /**
     * Each valid flag holds the last check of its field and is read only by
     * validateConnectionSettings(); host starts valid because the default host is non-empty.
     */
    protected boolean validHost = true;

    protected JTextField portField = null;
    protected boolean validPort = true;

    protected JTextField databaseField = null;
    /**
     * Starts false to match the null default database; init sets it true when a direct name is
     * given.
     */
    protected boolean validDatabase = false;

    protected JTextField database_prefixField = null;
    protected boolean validDatabase_prefix = true;

    protected JTextField userField = null;
    protected boolean validUser = true;

    /**
     * Built as a JPasswordField, and it has no listener, so any password, including an empty one,
     * passes validation.
     */
    protected JTextField passwordField = null;

    protected JCheckBox prefixSelector = null;
    /**
     * Created at the end of createMainPanel.
     */
    protected JLabel status = null;

    protected JButton connect = null;
    protected JButton cancel = null;


    ////////////////////////////////////////////////////////////////////////////
    //Constructors
    //

    /**
     * Constructor
     */
    public EnsemblConnectionPanel(String host, int port, String database, boolean dbPrefix,
                                  String user, String password )
    {
        // init calls the overridable panel builders from this constructor, so any override runs
        // before the subclass's own field initializers.
        init(host, port, database, dbPrefix, user, password);
    }

    /**
     * Initialize panel objects
     */
    protected void init(String host, int port, String database, boolean dbPrefix,
                                  String user, String password )
    {
        // A null or empty host keeps the default host.
        if(host != null && host.length() > 0) this.host = host;
        // For example, 0 or 70000 keeps 3306, while 5306 replaces it.
        if(port > 0 && port < 65536) this.port = port;

        // With a null or empty name, dbPrefix is ignored, so usePrefix stays true even when false
        // was passed.
        if(database != null && database.length() > 0)
        {
            usePrefix = dbPrefix;

            // The given string is treated as a prefix, which leaves the exact database name empty
            // and invalid.
            if(dbPrefix)
            {
                this.database_prefix = database;
                this.database = null;

                validDatabase = false;
                validDatabase_prefix = true;
            }
            else
            {
                this.database_prefix = null;
                this.database = database;

                validDatabase = true;
                validDatabase_prefix = false;
            }
        }

        if(user != null && user.length() > 0) this.user = user;

        if(password != null) this.password = password;

        // The button panel must be built first, because it creates the connect button that
        // validateConnectionSettings() enables and disables.
        setLayout(new BorderLayout());
        add(createButtonPanel(), BorderLayout.SOUTH);
        add(createMainPanel(), BorderLayout.CENTER);
    }


    ////////////////////////////////////////////////////////////////////////////
    //Utilitaries
    //

    /**
     * Check validity of settings which will be used for connecton wil ensembl data base.
     * @return true if settings is valid
     */
    protected boolean validateConnectionSettings()
    {
        // Checks run in a fixed order: host, port, database or prefix, then user. The first
        // failure disables Connect, shows its message and returns false. For example, an empty
        // host together with the port "abc" shows only "Invalid host".
        if(!validHost)
        {
            connect.setEnabled(false);
            status.setText(messageBundle.getResourceString("ENSEMBL_STATUS_INVALID_HOST"));
            return false;
        }
        if(!validPort)
        {
            connect.setEnabled(false);
            status.setText(messageBundle.getResourceString("ENSEMBL_STATUS_INVALID_PORT"));
            return false;
        }

        // Only the active mode's flag counts, so an empty database name is ignored while prefix
        // mode is on.
        if(!usePrefix)
        {
            if(!validDatabase)
            {
                connect.setEnabled(false);
                status.setText(messageBundle.getResourceString("ENSEMBL_STATUS_INVALID_DB"));
                return false;
            }
        }
        else
        {
            if(!validDatabase_prefix)
            {
                connect.setEnabled(false);
                status.setText(messageBundle.getResourceString("ENSEMBL_STATUS_INVALID_DB_PREFIX"));
                return false;
            }
        }

        if(!validUser)
        {
            connect.setEnabled(false);
            status.setText(messageBundle.getResourceString("ENSEMBL_STATUS_INVALID_USER"));
            return false;
        }

        // Reached only when every check passes; needs both connect and status to exist.
        connect.setEnabled(true);
        status.setText(messageBundle.getResourceString("ENSEMBL_STATUS_OK"));

        return true;
    }

    /**
     * Perform connection with ensembl data base
     */
    protected abstract void connect();

    /**
     * Cancel of connection to ensembl data base
     */
    protected abstract void cancel();


    ////////////////////////////////////////////////////////////////////////////
    //Graphical user interface
    //

    /**
     * Creation of the panel.
     */
    protected JPanel createButtonPanel()
    {
        JPanel panel = new JPanel();

        panel.setLayout(new FlowLayout());

        // Created here and read by validateConnectionSettings(), so this method must run before
        // any field listener fires.
        connect = new JButton(messageBundle.getResourceString("ENSEMBL_CONNECT"));
        connect.setActionCommand("connect");
        connect.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if("connect".equals(e.getActionCommand()))
                {
                    // Any Throwable from connect() is caught here and shown in the status label.
                    try
                    {
                        connect();
                    }
                    catch(Throwable t)
                    {
                        status.setText(t.toString());
                    }
                }
            }
        });
        panel.add(connect);

        cancel = new JButton(messageBundle.getResourceString("ENSEMBL_CANCEL"));
        cancel.setActionCommand("cancel");
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if("cancel".equals(e.getActionCommand()))
                {
                    try
                    {
                        cancel();
                    }
                    catch(Throwable t)
                    {
                    }
                }
            }
        });
        panel.add(cancel);

        return panel;
    }

    /**
     * Creation of the panel.
     */
    protected JPanel createMainPanel()
    {
        JPanel panel = new JPanel();

        // The border is set on the outer panel, so it frames both the settings grid and the
        // buttons.
        this.setBorder(new javax.swing.border.EtchedBorder(EtchedBorder.LOWERED));

        // A single constraints object is reused for every row, so fill, weightx and gridwidth
        // carry over until they are reassigned.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        panel.setLayout(gridbag);

        JLabel text = new JLabel(messageBundle.getResourceString("ENSEMBL_CONNECTION_SETTINGS"));
        c.weightx = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(text, c);
        panel.add(text);

        // The blank label forms a spacer row, because REMAINDER ends the row.
        text = new JLabel(" ");
        c.weightx = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(text, c);
        panel.add(text);

        text = new JLabel(messageBundle.getResourceString("ENSEMBL_DB_SERVER"));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(text, c);
        panel.add(text);

        hostField = new JTextField(host);
        // Fixes the width at 140 pixels and keeps the height the field would have chosen.
        hostField.setPreferredSize(new Dimension(140, hostField.getPreferredSize().height));
        hostField.getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                // Only the accessible-text property change, which follows edits to the text,
                // triggers a recheck; other property changes are ignored.
                if(event != null && "AccessibleText".equalsIgnoreCase(event.getPropertyName()))
                {
                    if(hostField.getText().length() > 0) validHost = true;
                    else validHost = false;

                    validateConnectionSettings();
                }
            }
        });
        // REMAINDER ends the label-field row, and the spacer below inherits it.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(hostField, c);
        panel.add(hostField);

        // The spacer keeps fill BOTH and REMAINDER from the field; only weightx is reset.
        text = new JLabel(" ");
        c.weightx = 0.0;
        gridbag.setConstraints(text, c);
        panel.add(text);

        text = new JLabel(messageBundle.getResourceString("ENSEMBL_PORT"));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(text, c);
        panel.add(text);

        portField = new JTextField(String.valueOf(port));
        portField.setPreferredSize(new Dimension(140, portField.getPreferredSize().height));
        portField.getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if(event != null && "AccessibleText".equalsIgnoreCase(event.getPropertyName()))
                {
                    // The length check of 1 to 5 characters screens the text before parsing.
                    // "123456" is rejected without parsing, "70000" parses but fails the range,
                    // "-1" fails the range, and "8o" throws NumberFormatException.
                    if(portField.getText().length() > 0
                       && portField.getText().length() < 6)
                    {
                         try
                         {
                             int port = Integer.parseInt(portField.getText());
                             if(port > 0 && port < 65536)
                             {
                                 validPort = true;
                                 validateConnectionSettings();
                                 // Returns early so that the shared call below does not validate a
                                 // second time.
                                 return;
                             }
                             validPort = false;
                         }
                         catch(NumberFormatException nfe)
                         {
                             validPort = false;
                         }
                    }
                    else
                    {
                        validPort = false;
                    }

                    validateConnectionSettings();
                }
            }
        });
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(portField, c);
        panel.add(portField);

        text = new JLabel(" ");
        c.weightx = 0.0;
        gridbag.setConstraints(text, c);
        panel.add(text);

        text = new JLabel(messageBundle.getResourceString("ENSEMBL_ENABLE_DB_PREFIX"));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(text, c);
        panel.add(text);

        prefixSelector = new JCheckBox();
        prefixSelector.setActionCommand("select");
        prefixSelector.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if("select".equals(e.getActionCommand()))
                {
                    // Flips the flag instead of reading the checkbox, so the two stay in step only
                    // because of the initial setSelected(usePrefix).
                    usePrefix = !usePrefix;
                    // Only the field for the active mode is editable.
                    databaseField.setEditable(!usePrefix);
                    database_prefixField.setEditable(usePrefix);

                    if(usePrefix)
                    {
                        if(databaseField.getText().length() > 0)
                            validDatabase = true;
                        else
                            validDatabase = false;
                    }
                    else
                    {
                        if(database_prefixField.getText().length() > 0)
                            validDatabase_prefix = true;
                        else
                            validDatabase_prefix = false;
                    }

                    validateConnectionSettings();
                }
            }
        });
        // setSelected does not fire an action event, so this does not toggle usePrefix.
        prefixSelector.setSelected(usePrefix);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(prefixSelector, c);
        panel.add(prefixSelector);

        text = new JLabel(" ");
        c.weightx = 0.0;
        gridbag.setConstraints(text, c);
        panel.add(text);

        text = new JLabel(messageBundle.getResourceString("ENSEMBL_DB"));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(text, c);
        panel.add(text);

        // database may be null here, which gives an empty field.
        databaseField = new JTextField(database);
        databaseField.setPreferredSize(new Dimension(140, databaseField.getPreferredSize().height));
        databaseField.getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if(event != null && "AccessibleText".equalsIgnoreCase(event.getPropertyName()))
                {
                    if(databaseField.getText().length() > 0) validDatabase = true;
                    else validDatabase = false;

                    validateConnectionSettings();
                }
            }
        });
        // Editable only in exact-name mode, matching the checkbox handler.
        databaseField.setEditable(!usePrefix);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(databaseField, c);
        panel.add(databaseField);

        text = new JLabel(" ");
        c.weightx = 0.0;
        gridbag.setConstraints(text, c);
        panel.add(text);

        text = new JLabel(messageBundle.getResourceString("ENSEMBL_DB_PREFIX"));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(text, c);
        panel.add(text);

        database_prefixField = new JTextField(database_prefix);
        database_prefixField.setPreferredSize(new Dimension(140, database_prefixField.getPreferredSize().height));
        database_prefixField.getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if(event != null && "AccessibleText".equalsIgnoreCase(event.getPropertyName()))
                {
                    if(database_prefixField.getText().length() > 0) validDatabase_prefix = true;
                    else validDatabase_prefix = false;

                    validateConnectionSettings();
                }
            }
        });
        // Editable only in prefix mode.
        database_prefixField.setEditable(usePrefix);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(database_prefixField, c);
        panel.add(database_prefixField);

        text = new JLabel(" ");
        c.weightx = 0.0;
        gridbag.setConstraints(text, c);
        panel.add(text);

        text = new JLabel(messageBundle.getResourceString("ENSEMBL_LOGIN"));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(text, c);
        panel.add(text);

        userField = new JTextField(user);
        userField.setPreferredSize(new Dimension(140, userField.getPreferredSize().height));
        userField.getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if(event != null && "AccessibleText".equalsIgnoreCase(event.getPropertyName()))
                {
                    if(userField.getText().length() > 0) validUser = true;
                    else validUser = false;

                    validateConnectionSettings();
                }
            }
        });
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(userField, c);
        panel.add(userField);

        text = new JLabel(" ");
        c.weightx = 0.0;
        gridbag.setConstraints(text, c);
        panel.add(text);

        text = new JLabel(messageBundle.getResourceString("ENSEMBL_PASSWORD"));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(text, c);
        panel.add(text);

        // Masks the typed characters; a subclass must read the password from this field, since it
        // is never copied back into the password field.
        passwordField = new JPasswordField(password);
        passwordField.setPreferredSize(new Dimension(140, passwordField.getPreferredSize().height));
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(passwordField, c);
        panel.add(passwordField);

        text = new JLabel(" ");
        c.weightx = 0.0;
        gridbag.setConstraints(text, c);
        panel.add(text);

        // Starts as "Ok". It is updated when a field edit or a checkbox click triggers
        // validation, and when Connect fails.
        status = new JLabel(messageBundle.getResourceString("ENSEMBL_STATUS_OK"));
        // The status row inherits REMAINDER and spans the whole width.
        c.weightx = 0.0;
        gridbag.setConstraints(status, c);
        panel.add(status);

        return panel;
    }

}
