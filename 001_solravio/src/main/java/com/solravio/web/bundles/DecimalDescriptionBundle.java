/*
 * Supplies the display name and short description for decimal numbers as a fixed list resource
 * bundle under two keys.
 */
package com.solravio.web.bundles;

import java.util.ListResourceBundle;

public class DecimalDescriptionBundle extends ListResourceBundle {
    private static final Object[][] CONTENTS =
            {
              {"DISPLAY_NAME", "Decimal"},
              {"SHORT_DESCRIPTION", "Arbitrary-precision signed decimal numbers"}
            };

    public Object[][] getContents() { return CONTENTS; }
}
