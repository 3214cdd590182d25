/*
 * Holds the update-system settings (an ordered server list, the current server URL and a
 * startup-check flag) and reads and writes them in the application preferences. loadSettings reads
 * three entries from the update-system group. It decodes the server list from an XML string made
 * with java.beans and falls back to a default for anything absent or unreadable. save writes the
 * same three entries back, first creating the group and any missing entry. Both static methods
 * share the key constants at the end of the class, so changing one moves where both read and
 * write.
 */
package pelrimex.workbench.updates.settings;

import pelrimex.workbench.updates.UpdateServerDescriptor;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.Preferences;
import com.developmentontheedge.application.Application;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Settings
{     
    /**
     * Ordered list of available update servers
     */
    protected List<UpdateServerDescriptor> updateServerList;

    /**
     * Current update server URL
     */
    protected String currentServerUrl;

    /**
     * Indicates whether updates must be checked at startup
     */
    protected boolean makeUpdatesAtStartup;

    
    /**
     * Starts with an empty mutable list, an empty URL and the startup check off; loadSettings
     * overwrites all three.
     */
    public Settings()
    {
        this( new ArrayList<UpdateServerDescriptor>(), "", false );
    }
    
    /**
     * Stores the passed list reference itself, so later changes made by the caller to that list
     * show through getUpdateServerList.
     */
    public Settings(List<UpdateServerDescriptor> updateServerList, String currentServerUrl, 
            boolean makeUpdatesAtStartup)
    {
        this.updateServerList = updateServerList;
        this.currentServerUrl = currentServerUrl;
        this.makeUpdatesAtStartup = makeUpdatesAtStartup;
    }
    
    public List<UpdateServerDescriptor> getUpdateServerList()
    {
        return updateServerList;
    }
    
    public void setUpdateServerList(List<UpdateServerDescriptor> updateServerList)
    {
        this.updateServerList = updateServerList;
    }
    
    public String getCurrentServerUrl()
    {
        return currentServerUrl;
    }
    
    public void setCurrentServerUrl(String currentServerUrl)
    {
        this.currentServerUrl = currentServerUrl;
    }
    
    public boolean isMakeUpdatesAtStartup()
    {
        return makeUpdatesAtStartup;
    }
    
    public void setMakeUpdatesAtStartup(boolean makeUpdatesAtStartup)
    {
        this.makeUpdatesAtStartup = makeUpdatesAtStartup;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Static methods and helper constants
    //
    
    /**
     * Loads settings stored in the preferences - current update server URL, 
     * list of the available update servers and option making updates at startup.
     * @return loaded settings
     */
    public static Settings loadSettings()
    {
        Settings settings = new Settings();
        
        String updateServerListStr = ""; 
        List<UpdateServerDescriptor> updateServerList = null;
        
        Preferences preferences = Application.getPreferences();
        // The key joins the group name and the entry name with a slash, pointing at the entry that
        // save puts inside the update-system group.
        String keyServerList = PREFERENCES_UPDATE_SYSTEM + "/" + PREFERENCES_UPDATE_SERVER_LIST;
        // A missing entry skips decoding, so the list stays null and the default list is used
        // below.
        if (preferences.getProperty( keyServerList ) != null)
        {
            updateServerListStr = (String)preferences.getValue( keyServerList );
            InputStream is = null;
            XMLDecoder decoder = null;
            try
            {
                is = new ByteArrayInputStream( updateServerListStr.getBytes( "UTF-8" ) );
                decoder = new XMLDecoder( is );
                // The stored string must hold a single List written by save's XMLEncoder; if
                // anything here throws, the list stays null and the default applies.
                updateServerList = (List<UpdateServerDescriptor>)decoder.readObject();
            }
            catch( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            catch( Exception ex )
            {
            }
            finally
            {
                // The decoder is closed whether or not decoding succeeded.
                if( decoder != null )
                    decoder.close();
            }
        }

        if (updateServerList == null)
            updateServerList = getDefaultServerList();
        settings.setUpdateServerList( updateServerList );
        
        String currentServerUrl = null;
        String keyCurrentItem = PREFERENCES_UPDATE_SYSTEM + "/" + PREFERENCES_CURRENT_UPDATE_SERVER;
        if (preferences.getProperty( keyCurrentItem ) != null)
            currentServerUrl = (String)preferences.getValue( keyCurrentItem );
        // Covers both a missing entry and an entry whose stored value is null.
        if (currentServerUrl == null)
            currentServerUrl = DEFAULT_UPDATE_SERVER;
        settings.setCurrentServerUrl( currentServerUrl );
        
        String keyCheckAtStartup = PREFERENCES_UPDATE_SYSTEM + "/" + PREFERENCES_CHECK_AT_STARTUP;
        // A missing flag means check at startup, unlike the false set by the no-argument
        // constructor; an existing value is cast to Boolean, so it must have been stored as one,
        // as save does.
        if (preferences.getProperty( keyCheckAtStartup ) != null)
            settings.setMakeUpdatesAtStartup( (Boolean)preferences.getValue( keyCheckAtStartup ) );
        else
            settings.setMakeUpdatesAtStartup( true );
        
        return settings;
    }
    
    protected static List<UpdateServerDescriptor> getDefaultServerList()
    {
        List<UpdateServerDescriptor> list = new ArrayList<>();
        // Builds a one-element list whose only descriptor carries DEFAULT_UPDATE_SERVER, so a
        // fresh installation still has one server to offer.
        UpdateServerDescriptor descr = new UpdateServerDescriptor();
        descr.setUrl( DEFAULT_UPDATE_SERVER );
        list.add(descr);
        return list;
    }

    /**
     * Stores settings in preferences.
     * 
     * @param settings settings to store: current update server URL, list of the available
     *        update servers and whether to make updates at startup
     */
    public static void save(Settings settings)
    {
        Preferences preferences = Application.getPreferences();
 
        // The update-system group is itself a Preferences object held as a value in the
        // application preferences; the three entries live inside it.
        Preferences serverPreferences = (Preferences)preferences.getValue( PREFERENCES_UPDATE_SYSTEM );
        if( serverPreferences == null )
        {
            try
            {
                // On first save the group is created empty and registered under
                // PREFERENCES_UPDATE_SYSTEM; saveProperty then adds each entry to it.
                serverPreferences = new Preferences();
                preferences.add( new DynamicProperty( PREFERENCES_UPDATE_SYSTEM, "Update System Preferences",
                        "Update System Preferences", Preferences.class, serverPreferences ) );
            }
            catch( Exception e )
            {
                e.printStackTrace();
                // Without the group there is nowhere to store the entries, so the whole save is
                // abandoned.
                return;
            }
        }

        String updateServerListStr = "";
        try
        {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            OutputStream os = new BufferedOutputStream( bas );
            XMLEncoder xmlEncoder = null;
            xmlEncoder = new XMLEncoder( os );
            xmlEncoder.writeObject( settings.getUpdateServerList() );
            // close flushes the encoder and the BufferedOutputStream into bas; reading bas before
            // this could miss bytes still held in the buffer.
            xmlEncoder.close();
            // The XML bytes are turned into text as UTF-8, the same charset loadSettings uses to
            // turn the text back into bytes.
            updateServerListStr = bas.toString( "UTF-8" );
        }
        catch( Exception ex )
        {
            //No handling
        }
        
        // Only the server list entry is created with the hidden flag set; the other two use the
        // six-argument overload, which passes false.
        saveProperty( serverPreferences, PREFERENCES_UPDATE_SERVER_LIST, "Update server list", "Update server list for the update system", 
                String.class, updateServerListStr, true  );
        
        saveProperty( serverPreferences, PREFERENCES_CURRENT_UPDATE_SERVER, "Current update URL", "Current update URL for the update system", 
                String.class, settings.getCurrentServerUrl() );
        
        saveProperty( serverPreferences, PREFERENCES_CHECK_AT_STARTUP, "Check for updates at startup", "Check for updates at startup", 
                Boolean.class, settings.isMakeUpdatesAtStartup() );
    }

    /**
     * Shorthand for the seven-argument version with isHidden false.
     */
    protected static void saveProperty(Preferences serverPreferences, String key, String displayName, 
            String descr, Class clazz, Object value)
    {
        saveProperty( serverPreferences, key, displayName, descr, clazz, value, false );
    }
    
    protected static void saveProperty(Preferences serverPreferences, String key, String displayName, 
            String descr, Class clazz, Object value, boolean isHidden)
    {
        // An existing entry only gets its value replaced; the display name, description, type and
        // hidden flag take effect only when the entry is first created.
        if( serverPreferences.getProperty( key ) != null )
            serverPreferences.setValue( key, value );
        else
        {
            try
            {
                DynamicProperty dp = new DynamicProperty( key, 
                                                          displayName, 
                                                          descr, 
                                                          clazz, value );
                // The hidden flag is set before the property is added to the group.
                dp.setHidden( isHidden );                                          
                serverPreferences.add( dp );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
    
    /** Locations in preferences */
    protected static final String PREFERENCES_UPDATE_SYSTEM = "Update System";
    protected static final String PREFERENCES_UPDATE_SERVER_LIST = "Update Servers List";
    protected static final String PREFERENCES_CURRENT_UPDATE_SERVER = "Current Update Server";
    protected static final String PREFERENCES_CHECK_AT_STARTUP = "Check for updates at startup";
    
    /**
     * Serves both as the single entry of the default server list and as the current URL when none
     * is stored.
     */
    protected static final String DEFAULT_UPDATE_SERVER = "http://updates.example/update/";
}
