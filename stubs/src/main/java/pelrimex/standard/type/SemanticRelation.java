package pelrimex.standard.type;

import ru.welrenex.access.DataCollection;

/**
 * Stand-in for the workbench's SemanticRelation: a relation from an input to an output element,
 * with the participation and relation type as text.
 */
public class SemanticRelation extends Relation
{
    private String inputElementName;
    private String outputElementName;
    private String participation;
    private String relationType;

    public SemanticRelation(DataCollection origin, String name)
    {
        super(origin, name);
    }

    public String getInputElementName()
    {
        return inputElementName;
    }

    public void setInputElementName(String inputElementName)
    {
        this.inputElementName = inputElementName;
    }

    public String getOutputElementName()
    {
        return outputElementName;
    }

    public void setOutputElementName(String outputElementName)
    {
        this.outputElementName = outputElementName;
    }

    public String getParticipation()
    {
        return participation;
    }

    public void setParticipation(String participation)
    {
        this.participation = participation;
    }

    public String getRelationType()
    {
        return relationType;
    }

    public void setRelationType(String relationType)
    {
        this.relationType = relationType;
    }
}
