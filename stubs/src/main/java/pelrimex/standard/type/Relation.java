package pelrimex.standard.type;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElementSupport;

/**
 * Stand-in for the workbench's Relation kernel type: a named relation with its texts.
 */
public class Relation extends DataElementSupport
{
    private String title;
    private String description;
    private String comment;

    public Relation(DataCollection origin, String name)
    {
        super(name, origin);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
