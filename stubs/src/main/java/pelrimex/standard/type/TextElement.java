package pelrimex.standard.type;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElementSupport;

/**
 * Stand-in for the texts the workbench's kernel types share (Substance, Relation): title,
 * description and comment.
 */
public abstract class TextElement extends DataElementSupport
{
    private String title;
    private String description;
    private String comment;

    protected TextElement(String name, DataCollection origin)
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
