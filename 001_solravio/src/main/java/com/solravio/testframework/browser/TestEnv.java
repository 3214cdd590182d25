/*
 * Supplies test settings and file paths that depend on the host. Properties are read from a
 * directory: default.properties first, then a per-user file named by a system property or built
 * from the user and host names, so keys in the user file override the defaults. Missing files are
 * skipped, and read errors are only logged. On Linux, resolvePath maps UNC-style paths under /mnt
 * and matches each path segment against the disk, retrying it under two other character encodings.
 */
package com.solravio.testframework.browser;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class TestEnv
{
    private static final LoggingHandle log = Logger.getHandle(TestEnv.class);

    public static final String DEFAULT_PROPERTIES_FILE = "default.properties";

    public static final String PROPERTIES_DIR = "properties";

    public static final String USER_PROPERTIES_FILE_KEY = "user.properties.file";

    private static final boolean IS_LINUX;

    /**
     * Decided once when the class loads, by comparing the os.name property with Linux and ignoring
     * case.
     */
    static
    {
        final String OS_KEY = "os.name";
        String os = System.getProperty(OS_KEY);
        IS_LINUX = "Linux".equalsIgnoreCase(os);
    }

    public static Properties loadProperties()
    {
        return loadProperties(PROPERTIES_DIR);
    }
    
    public static Properties loadProperties(String directory)
    {
        File file = new File(directory);
        return loadProperties(file);
    }

    public static Properties loadProperties(File directory)
    {
        Properties properties = new Properties();
        // A missing or non-directory path only logs an error, and an empty Properties object is
        // returned.
        if (directory.exists() && directory.isDirectory())
        {
            String userPropertiesFile = System.getProperty(USER_PROPERTIES_FILE_KEY);
            if (null == userPropertiesFile)
            {
                try
                {
                    InetAddress localHostAddress = InetAddress.getLocalHost();
                    String user = System.getProperty("user.name");
                    String host = localHostAddress.getHostName().toLowerCase();
                    userPropertiesFile = new StringBuffer()
                        .append(user)
                        .append("@")
                        .append(host)
                        .append(".properties")
                        .toString();
                }
                catch (UnknownHostException exception)
                {
                    // If the host name cannot be resolved, the name stays null and only the
                    // default file is read.
                    Logger.error(log, exception.getMessage(), exception);
                }
            }
            // Order matters: Properties.load overwrites existing keys, so the user file, loaded
            // second, wins over the defaults.
            loadPropertiesFile(properties, new File(directory, DEFAULT_PROPERTIES_FILE));
            if (null != userPropertiesFile)
                loadPropertiesFile(properties, new File(directory, userPropertiesFile));
        }
        else
        {
            Logger.error(log, new StringBuffer()
                    .append("Properties weren't loaded because ")
                    .append(directory)
                    .append(" is not a directory")
                    .toString());
        }
        return properties;
    }

    public static boolean isLinux() 
    {
        return IS_LINUX;
    }

    public static String resolvePath(String path) 
    {
        if (IS_LINUX) 
        {
            // A path starting with two slashes keeps one of them after /mnt, e.g. //srv/share
            // becomes /mnt/srv/share.
            if (path.startsWith("//")) 
            {
                path = new StringBuffer().append("/mnt").append(path.substring(1)).toString();
            }
            return decodePath(path);
        } 
        else 
        {
            // On other systems the path is returned unchanged.
            return path;
        }
    }

    /**
     * Rebuilds the path from the root, one existing segment at a time; names[0], the empty text
     * before the leading slash, is skipped, so the input is treated as absolute. Each segment is
     * tried as given, then with its bytes reread as Windows-1251, then as UTF-8, and the first
     * variant that exists is used. If no variant exists, the whole input is returned unchanged.
     */
    private static String decodePath(String encodedPath) 
    {
        StringBuffer buffer = new StringBuffer("/");
        String[] names = encodedPath.split("/");
        File file = new File("/");
        for (int i = 1; i < names.length; i++) 
        {
            String name = names[i];
            File subfile = resolveSegment(file, name, null, buffer);
            if (null == subfile) 
            { // пробуем другую кодировку
                subfile = resolveSegment(file, name, "Windows-1251", buffer);
            }
            if (null == subfile) 
            { // пробуем другую кодировку
                subfile = resolveSegment(file, name, "UTF-8", buffer);
            }
            if (null == subfile) 
            { // не смогли декодировать путь
                return encodedPath;
            }
            file = subfile;
            // Separators go only between segments, so the result has no trailing slash.
            if (i < names.length - 1) 
            { // не дошли еще до конца
                buffer.append('/');
            }
        }
        return buffer.toString();
    }
    
    private static File resolveSegment(File file, String name, String encoding, StringBuffer buffer) 
    {
        try 
        {
            File subfile;
            // getBytes uses the platform default charset, so each retry reinterprets those bytes
            // under the named encoding.
            String capableName = (null == encoding) ? name : new String(name.getBytes(), encoding);
            subfile = new File(file, capableName);
            // The buffer is appended to only on success, so a failed attempt leaves no partial
            // text for the next one.
            if (!subfile.exists()) 
            {
                return null;
            }
            buffer.append(capableName);
            return subfile;
        } catch (UnsupportedEncodingException exception) 
        {
            Logger.error(log, exception.getMessage(), exception);
            return null;
        }
    }

    private static void loadPropertiesFile(Properties properties, File file)
    {
        // A missing file is skipped without a message; the stream is closed in finally, and an
        // IOException is logged, not thrown.
        if (file.exists() && file.isFile())
        {
            try
            {
                InputStream is = null;
                try
                {
                    Logger.info(log, new StringBuffer()
                            .append("Loading properties from ")
                            .append(file)
                            .toString());
                    is = new FileInputStream(file);
                    properties.load(is);
                }
                finally
                {
                    if (null != is)
                        is.close();
                }
            }
            catch (IOException exception)
            {
                Logger.error(log, exception.getMessage(), exception);
            }
        }
    }

}
