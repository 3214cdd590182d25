package ru.welrenex.access;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the workbench kernel's FileCollection: a folder whose files are its elements. With
 * a transformer, get reads a file through transformInput and put writes one through
 * transformOutput; the folder's config file (CONFIG_FILE) is no element.
 */
public class FileCollection extends DataElementSupport implements DataCollection
{
    public static final String CONFIG_FILE = "default.config";

    private final File root;
    private final AbstractTransformer transformer;

    public FileCollection(String name, DataCollection parent, File root, AbstractTransformer transformer)
    {
        super(name, parent);
        this.root = root;
        this.transformer = transformer;
        if( transformer != null )
            transformer.init(this, this);
    }

    public File getRoot()
    {
        return root;
    }

    public boolean contains(String name)
    {
        return !CONFIG_FILE.equals(name) && new File(root, name).isFile();
    }

    public DataElement get(String name) throws Exception
    {
        if( !contains(name) )
            return null;
        FileDataElement file = new FileDataElement(name, this);
        return transformer == null ? file : transformer.transformInput(file);
    }

    public DataElement put(DataElement element) throws Exception
    {
        return transformer == null ? element : transformer.transformOutput(element);
    }

    public void remove(String name) throws Exception
    {
        if( contains(name) )
            new File(root, name).delete();
    }

    public int getSize()
    {
        return getNameList().size();
    }

    public List getNameList()
    {
        List<String> names = new ArrayList<>();
        String[] files = root.list();
        if( files != null )
        {
            Arrays.sort(files);
            for( String name : files )
                if( contains(name) )
                    names.add(name);
        }
        return names;
    }

    public Class getDataElementType()
    {
        return transformer == null ? FileDataElement.class : transformer.getOutputType();
    }

    /** Reads the folder's config file: key "transformer" names the transformer class. */
    static FileCollection open(String name, File root) throws Exception
    {
        Properties config = new Properties();
        File configFile = new File(root, CONFIG_FILE);
        if( configFile.isFile() )
            try (java.io.InputStream in = new java.io.FileInputStream(configFile))
            {
                config.load(in);
            }
        String transformerClass = config.getProperty("transformer");
        AbstractTransformer transformer = transformerClass == null ? null
                : (AbstractTransformer)CollectionFactory.loadClass(transformerClass, null).getDeclaredConstructor().newInstance();
        return new FileCollection(name, null, root, transformer);
    }
}
