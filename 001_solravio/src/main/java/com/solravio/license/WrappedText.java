package com.solravio.license;

import java.util.StringTokenizer;

/**
 * A text broken into lines of a given width at word boundaries.
 */
public class WrappedText {

    private final String text;

    public WrappedText(String text) {
        this.text = text;
    }

    /**
     * Puts the words into lines of at most <code>width</code> characters, joined by
     * <code>lineBreak</code>. A longer word stands on a line of its own, or is cut at the width
     * when <code>breakWords</code> is set.
     */
    public String wrap(String lineBreak, int width, boolean breakWords) {
        StringBuffer result = new StringBuffer();
        int lineLength = 0;
        for (StringTokenizer words = new StringTokenizer(text); words.hasMoreTokens();) {
            String word = words.nextToken();
            while (breakWords && word.length() > width) {
                if (lineLength > 0) {
                    result.append(lineBreak);
                }
                result.append(word.substring(0, width));
                word = word.substring(width);
                lineLength = width;
            }
            if (lineLength > 0 && lineLength + 1 + word.length() > width) {
                result.append(lineBreak);
                lineLength = 0;
            } else if (lineLength > 0) {
                result.append(' ');
                lineLength++;
            }
            result.append(word);
            lineLength += word.length();
        }
        return result.toString();
    }

}
