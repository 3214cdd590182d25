package ru.welrenex.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.FileCollection;

/**
 * Does the workbench's part for the services: makes the extension registry from a plug-in
 * description that declares the service extension point and contributes two services, lists the
 * services Services loads from it, then offers a licence text without a valid signature to a
 * licence registry in a new folder.
 */
public class ServicesExample
{
    public static final String PLUGIN_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n"
            + "  <extension-point id=\"service\" name=\"Workbench services\"/>\n"
            + "  <extension point=\"ru.welrenex.workbench.service\"><service name=\"Blast search\"/></extension>\n"
            + "  <extension point=\"ru.welrenex.workbench.service\"><service name=\"Pathway lookup\"/></extension>\n"
            + "</plugin>\n";

    public static final String UNSIGNED_LICENSE = "serviceId=1\nuser=example\nstartDate=2020.01.01 00:00:00\n"
            + "expirationDate=2099.01.01 00:00:00\nkey=no key\nsignature=no signature\n";

    /** Makes the default extension registry from the plug-in description of plug-in ru.welrenex.workbench. */
    public static void createExtensionRegistry(String pluginXml) throws Exception
    {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
        registry.addContribution(new ByteArrayInputStream(pluginXml.getBytes("UTF-8")),
                ContributorFactorySimple.createContributor("ru.welrenex.workbench"), false, "plugin.xml", null, token);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }

    /** A licence registry over a new repository folder whose files are read and written as subscriptions. */
    public static LicenseRegistry createLicenseRegistry(File folder) throws Exception
    {
        Properties config = new Properties();
        config.setProperty("transformer", ServiceSubscriptionTransformer.class.getName());
        try (OutputStream out = new FileOutputStream(new File(folder, FileCollection.CONFIG_FILE)))
        {
            config.store(out, null);
        }
        return new LicenseRegistry(folder.getPath());
    }

    public static void main(String[] args) throws Exception
    {
        createExtensionRegistry(PLUGIN_XML);
        DataCollection services = Services.getServices();
        System.out.println("services: " + services.getNameList());

        LicenseRegistry licenses = createLicenseRegistry(Files.createTempDirectory("licenses").toFile());
        try
        {
            licenses.registerLicense(UNSIGNED_LICENSE);
            System.out.println("licence accepted");
        }
        catch( Exception e )
        {
            System.out.println("licence refused: " + e.getMessage() + " (" + licenses.getSize() + " licences registered)");
        }
    }
}
