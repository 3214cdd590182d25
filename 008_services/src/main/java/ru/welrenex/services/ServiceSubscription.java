/*
 * Holds one user's subscription to a service, with a start and an expiration time, a public key
 * and a signature. Its element name is "<serviceId>.sl". It is built either from explicit values
 * or from Properties with the keys serviceId, user, startDate, expirationDate, key and signature,
 * with dates in DATE_FORMAT. isValid checks the signature against the text of toString() using the
 * embedded DSA key, then checks that the current time lies inside the subscription's dates. Any
 * change to the toString layout therefore stops existing signatures from verifying.
 */
package ru.welrenex.services;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElementSupport;

public class ServiceSubscription extends DataElementSupport
{
    private static String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";
    
    private String user;
    private int serviceId;
    private java.util.Date startDate;
    private java.util.Date expirationDate;
    private String key;
    private String signature;
    
    public ServiceSubscription(String name, DataCollection origin, int serviceId, String user, 
                               java.util.Date startDate, java.util.Date expirationDate,
                               String key, String signature)
    {
        super(name, origin);
        this.serviceId = serviceId;
        this.user = user;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
        this.key = key;
        this.signature = signature;
    }
    
    public ServiceSubscription(DataCollection origin, Properties pr) throws Exception
    {
        // A missing serviceId throws NullPointerException here; a non-numeric one throws
        // NumberFormatException on the next line.
        super(pr.getProperty("serviceId").concat(".sl"), origin);
        serviceId = Integer.parseInt(pr.getProperty("serviceId"));
        user = pr.getProperty("user");
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        // Parsing with a ParsePosition does not throw on bad text; it returns null. A null date
        // later makes toString throw, so isValid returns false.
        startDate = formatter.parse(pr.getProperty("startDate"), new ParsePosition(0));
        expirationDate = formatter.parse(pr.getProperty("expirationDate"), new ParsePosition(0));
        key = pr.getProperty("key");
        signature = pr.getProperty("signature");
    }
    
    public String getUser()
    {
        return user;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public java.util.Date getStartDate()
    {
        return startDate;
    }
    
    public java.util.Date getExpirationDate()
    {
        return expirationDate;
    }

    String getKey()
    {
        return key;
    }
    
    String getSignature()
    {
        return signature;
    }
    
    public boolean isValid()
    {
        try 
        {
            // The key string's bytes, in the platform default charset, are read as an X.509
            // SubjectPublicKeyInfo encoding.
            X509EncodedKeySpec    kspec = new X509EncodedKeySpec(key.getBytes());
    
            KeyFactory            keyFactory = KeyFactory.getInstance("DSA", "SUN");
            java.security.PublicKey                pubKey = keyFactory.generatePublic(kspec);
            Signature sig = Signature.getInstance("SHA1withDSA", "SUN");
            sig.initVerify(pubKey);
      
            // The signed message is serviceId, user, start and expiration, each followed by a
            // newline; key and signature are not part of it.
            sig.update(toString().getBytes());
            System.out.println(1);
            // A malformed key or signature, or a null field, throws and is turned into false by
            // the catch below.
            if( !sig.verify(signature.getBytes()) )
                return false;
            System.out.println(2);

            java.util.Date now = new java.util.Date();
            // Both bounds are strict, so a start or expiration exactly equal to now gives false.
            if( startDate.before( now ) && expirationDate.after( now ) )
            {
                System.out.println(3);
                return true;
            }
            else
                return false;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    public String toString()
    {
        String ln = "\n";
        StringBuffer sb = new StringBuffer();
        sb.append(serviceId).append(ln);
        sb.append(user).append(ln);
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(DATE_FORMAT);
        sb.append(formatter.format(startDate)).append(ln);
        sb.append(formatter.format(expirationDate)).append(ln);
        return sb.toString();
    }
    
    public void init()
    {
        
    }
}
