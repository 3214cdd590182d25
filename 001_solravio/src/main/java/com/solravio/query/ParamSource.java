/*
 * Serializable source that returns a parameter map for a named form.
 */
package com.solravio.query;

import java.io.Serializable;
import java.util.Map;

public interface ParamSource
extends Serializable {

    public static final String paramDispatcherName = "paramDispatcher";


    Map getParams( String formName );
}
