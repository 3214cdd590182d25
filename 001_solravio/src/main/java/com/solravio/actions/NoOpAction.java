package com.solravio.actions;

import com.solravio.core.ActionBase;

/**
 * An action that does not do anything.
 */
public class NoOpAction extends ActionBase {
}
