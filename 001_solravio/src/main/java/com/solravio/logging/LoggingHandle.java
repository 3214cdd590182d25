package com.solravio.logging;

/**
 * Identifies the category (usually a class name) that messages are logged under.
 */
public class LoggingHandle {

    private final String name;

    public LoggingHandle(String name) {
        this.name = name;
    }

    public LoggingHandle(Class clazz) {
        this(clazz.getName());
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

}
