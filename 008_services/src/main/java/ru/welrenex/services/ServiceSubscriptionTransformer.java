/*
 * Converts between files holding properties text and ServiceSubscription elements. The file
 * elements belong to a file-backed primary collection, and the subscriptions belong to the
 * transformed collection. transformInput loads the properties from the file and builds a
 * subscription owned by the transformed collection. transformOutput writes the same six keys to a
 * file element of the same name in the primary collection. Dates use the same pattern as
 * ServiceSubscription, so a round trip keeps them to whole seconds.
 */
package ru.welrenex.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import ru.welrenex.access.AbstractTransformer;
import ru.welrenex.access.DataElement;
import ru.welrenex.access.FileCollection;
import ru.welrenex.access.FileDataElement;

public class ServiceSubscriptionTransformer extends AbstractTransformer
{
    private static String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";

    @Override
    public Class getInputType()
    {
        return FileDataElement.class;
    }

    @Override
    public Class getOutputType()
    {
        return ServiceSubscription.class;
    }

    @Override
    public DataElement transformInput(DataElement input) throws Exception
    {
        BufferedInputStream  in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(((FileDataElement)input).getFile()));
            Properties properties = new Properties();
            properties.load(in);

            // The subscription's origin is the transformed collection, and its name comes from
            // serviceId, for example "42.sl".
            return new ServiceSubscription(getTransformedCollection(), properties);
        }
        catch( Exception ex )
        {
            throw ex;
        } 
        finally
        {
            // The stream is closed whether loading succeeded or not. A failure to close is
            // ignored, so it cannot replace the result or the original exception.
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException iex )
                {
                    //ignore
                }
            }
        }
    }

    @Override
    public DataElement transformOutput(DataElement output) throws Exception
    {
        // The primary collection must be a FileCollection; otherwise a ClassCastException is
        // thrown before any file is touched.
        FileDataElement out = new FileDataElement(output.getName(), (FileCollection)getPrimaryCollection());
        ServiceSubscription subscr = (ServiceSubscription)output;
        BufferedOutputStream outputStream = null;
        try
        {
            Properties pr = new Properties();
            pr.setProperty( "serviceId", String.valueOf(subscr.getServiceId()) );
            pr.setProperty( "user", subscr.getUser() );
            java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(DATE_FORMAT);
            pr.setProperty( "startDate", formatter.format( subscr.getStartDate() ) );
            pr.setProperty( "expirationDate", formatter.format( subscr.getExpirationDate() ) );
            // Properties rejects null values, so a subscription missing a field stops here. The
            // catch below prints the trace, and out is still returned.
            pr.setProperty( "key", subscr.getKey() );
            pr.setProperty( "signature", subscr.getSignature() );
            outputStream = new BufferedOutputStream(new FileOutputStream(out.getFile()));
            // A null comment writes no comment line of its own, but store still writes a timestamp
            // comment line before the entries.
            pr.store( outputStream, null );
            outputStream.flush();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        finally
        {
            if(outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException iex )
                {
                    //ignore
                }
            }
        }
        // The element is returned even when writing failed inside the try.
        return out;
    }


}
