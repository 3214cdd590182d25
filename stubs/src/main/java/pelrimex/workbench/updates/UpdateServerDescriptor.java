package pelrimex.workbench.updates;

/**
 * Stand-in for the workbench's UpdateServerDescriptor: a JavaBean naming one update server.
 */
public class UpdateServerDescriptor
{
    private String url;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
