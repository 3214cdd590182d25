package pelrimex.standard.type;

import ru.welrenex.access.DataCollection;

/**
 * Stand-in for the workbench's Relation kernel type: a named relation with its texts.
 */
public class Relation extends TextElement
{
    public Relation(DataCollection origin, String name)
    {
        super(name, origin);
    }
}
