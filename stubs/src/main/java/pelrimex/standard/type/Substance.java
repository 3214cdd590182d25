package pelrimex.standard.type;

import ru.welrenex.access.DataCollection;

/**
 * Stand-in for the workbench's Substance kernel type: a named molecule with its texts.
 */
public class Substance extends TextElement
{
    private String completeName;

    public Substance(DataCollection origin, String name)
    {
        super(name, origin);
    }

    public String getCompleteName()
    {
        return completeName;
    }

    public void setCompleteName(String completeName)
    {
        this.completeName = completeName;
    }
}
