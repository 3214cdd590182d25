package ru.welrenex.services;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElementSupport;

/**
 * One service contributed to the extension point ru.welrenex.workbench.service, named by the
 * contribution's name attribute.
 */
public class Service extends DataElementSupport
{
    public Service(String name, DataCollection origin)
    {
        super(name, origin);
    }
}
