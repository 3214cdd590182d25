/*
 * Keeps service subscriptions in a collection that CollectionFactory opens from a path, and lets
 * callers register a license and check whether a service may be used now. registerLicense parses
 * license text into a ServiceSubscription, runs its isValid check and stores it. checkUse reads
 * the subscription back by service id and throws when there is none, or when the current time is
 * outside its dates.
 */
package ru.welrenex.services;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Properties;

import ru.welrenex.access.CollectionFactory;
import ru.welrenex.access.DataCollection;

public class LicenseRegistry
{
    private static String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";
    
    private DataCollection registry;
    
    LicenseRegistry(String path) throws Exception
    {
        registry = CollectionFactory.createRepository(path);
    }

    public int getSize()
    {
        return registry.getSize();
    }
    
    public ServiceSubscription getServiceSubscription(int serviceId) throws Exception
    {
        // The key format "<serviceId>.sl" (service 42 gives "42.sl") must match the name the
        // properties constructor of ServiceSubscription builds; checkUse treats a null result as
        // no subscription.
        return (ServiceSubscription)registry.get(String.valueOf(serviceId) + ".sl");
    }
    
    public void checkUse(int serviceId) throws Exception
    {
        ServiceSubscription subscr = getServiceSubscription(serviceId);
        Date now = new Date();
        if(subscr == null )
            throw new Exception("No subscription for service# " + String.valueOf(serviceId));
        // Comparisons are strict: an expiration equal to now still passes here, while isValid
        // would reject it.
        if(subscr.getExpirationDate().before( now ) )
            throw new Exception("License expired.");
        if(subscr.getStartDate().after( now ) )
            throw new Exception("License before use.");
    }
    
    public void registerLicense(String license) throws Exception
    {
        try
        {
        	ByteArrayInputStream in = new ByteArrayInputStream(license.getBytes("ISO-8859-1"));
            Properties pr = new Properties();
            pr.load(in);
            ServiceSubscription subscr = new ServiceSubscription(registry, pr);
            // A license that fails the signature or date check throws before put, so nothing is
            // stored.
            if(!subscr.isValid())
                throw new Exception("Invalid license.");
            
            registry.put(subscr);
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
    
}
