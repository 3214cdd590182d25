package com.solravio.beans;

import java.util.EventListener;

/**
 * Hears every event that a bean fires, whatever its listener interface.
 */
public interface BeanEventListener extends EventListener {

    void beanEvent(BeanEventObject event);
}
