/*
 * Builds, for operation 746, a property set with one property for each kind of form field that the
 * HTML form renderer handles. The kinds are a tag list, a checkbox, a long text, a password, a
 * file upload, a read-only value and two fields sharing one group. HtmlRenderingTest checks the
 * form that FormEmitter makes from the returned set.
 */
package com.solravio.web.html;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;

import java.io.Writer;
import java.util.Map;

/**
 * An operation whose parameters take each kind of form field (seeded as operation 746).
 */
public class FormFieldsAction extends AbstractAction {
    public Object execute(Writer out, DatabaseSession session, Map params) throws Exception {
        super.execute(out, session, params);
        DynamicPropertySetSupport set = new DynamicPropertySetSupport();
        DynamicProperty kind = new DynamicProperty("kind", "Kind", String.class, "l");
        // Each entry is a label and a value joined by \0. With the default "l", the test expects a
        // select with Small as s and Large as l, and Large selected.
        kind.setAttribute("tag-list-attr", new String[] {"Small\0s", "Large\0l"});
        set.add(kind);
        set.add(new DynamicProperty("active", "Active", Boolean.class, Boolean.TRUE));
        DynamicProperty notes = new DynamicProperty("notes", "Notes", String.class, "a <b> note");
        // The test expects this property as a textarea of 40 columns by 4 rows, with its markup
        // text escaped.
        notes.setAttribute("column-size-attr", "1000");
        set.add(notes);
        DynamicProperty secret = new DynamicProperty("secret", "Secret", String.class, "");
        secret.setAttribute("password-field", Boolean.TRUE);
        set.add(secret);
        set.add(new DynamicProperty("upload", "Upload", java.io.File.class, null));
        DynamicProperty owner = new DynamicProperty("owner", "Owner", String.class, "admin");
        // Read only, the test expects a hidden input carrying admin, followed by admin as plain
        // text.
        owner.setReadOnly(true);
        set.add(owner);
        for (String name : new String[] {"city", "zip"}) {
            DynamicProperty field = new DynamicProperty(name, name, String.class, "");
            // Both fields carry group 7, Address, so the form puts them under one group row.
            field.setAttribute("group-id", "7");
            field.setAttribute("group-name", "Address");
            set.add(field);
        }
        return set;
    }
}
