/*
 * Supplies the display name and short description for disk files as a fixed list resource bundle
 * under two keys.
 */
package com.solravio.web.bundles;

import java.util.ListResourceBundle;

public class FileDescriptionBundle extends ListResourceBundle {
    private static final Object[][] CONTENTS =
            {
              {"DISPLAY_NAME", "File"},
              {"SHORT_DESCRIPTION", "Representation of a disk file"}
            };

    public Object[][] getContents() { return CONTENTS; }
}
