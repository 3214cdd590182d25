package com.solravio.core.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors raised while a query page or fragment runs.
 */
public class ErrorHandler {
    private final List errors = new ArrayList();

    public void handle(Exception e) {
        errors.add(e);
    }

    public List getErrors() {
        return errors;
    }
}
