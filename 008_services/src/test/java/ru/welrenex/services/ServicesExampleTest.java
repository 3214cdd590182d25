/*
 * Builds the services example's registries and checks them. The first test loads the services from
 * the plug-in description. The other two use a licence registry over a temporary folder: one
 * offers an unsigned licence, the other writes a subscription file directly and checks use of a
 * subscribed and an unsubscribed service.
 */
package ru.welrenex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServicesExampleTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void servicesLoadedFromPluginDescription() throws Exception
    {
        // This must run before Services.getServices, which reads the default registry set here.
        ServicesExample.createExtensionRegistry(ServicesExample.PLUGIN_XML);

        // The names come back in the order the two extensions are contributed.
        assertEquals(Arrays.asList("Blast search", "Pathway lookup"), Services.getServices().getNameList());
        assertEquals(Service.class, Services.getServices().get("Blast search").getClass());
    }

    @Test
    public void unsignedLicenseRefused() throws Exception
    {
        LicenseRegistry licenses = ServicesExample.createLicenseRegistry(folder.getRoot());

        assertRefused("Invalid license.", () -> licenses.registerLicense(ServicesExample.UNSIGNED_LICENSE));
        // A refused licence leaves no file in the folder.
        assertEquals(0, licenses.getSize());
    }

    @Test
    public void useRefusedWithoutOrWithExpiredSubscription() throws Exception
    {
        LicenseRegistry licenses = ServicesExample.createLicenseRegistry(folder.getRoot());
        // The colons are escaped for the Properties file format, and ISO-8859-1 matches how
        // Properties.load reads a byte stream. The expiration date of 2002 is already past.
        Files.write(new File(folder.getRoot(), "7.sl").toPath(), ("serviceId=7\nuser=u\nstartDate=2001.01.01 00\\:00\\:00\n"
                + "expirationDate=2002.01.01 00\\:00\\:00\nkey=k\nsignature=s\n").getBytes("ISO-8859-1"));

        assertEquals(7, licenses.getServiceSubscription(7).getServiceId());
        assertRefused("License expired.", () -> licenses.checkUse(7));
        // Service 8 has no file in the folder, so it has no subscription.
        assertRefused("No subscription for service# 8", () -> licenses.checkUse(8));
    }

    /**
     * Unlike Runnable, Call lets the lambdas throw checked exceptions.
     */
    interface Call
    {
        void run() throws Exception;
    }

    private static void assertRefused(String message, Call call)
    {
        try
        {
            call.run();
            // fail throws an AssertionError, which is no Exception, so the catch below does not
            // swallow it and the test fails.
            fail("not refused");
        }
        catch( Exception e )
        {
            assertEquals(message, e.getMessage());
        }
    }
}
