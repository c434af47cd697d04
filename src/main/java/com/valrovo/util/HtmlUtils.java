/*
 * String helpers that show HTML as plain text and wrap text in small blue font markup.
 */
package com.valrovo.util;

import org.jsoup.Jsoup;

public final class HtmlUtils {

    public static String htmlToText(String value) {
        // A null input gives an empty string.
        if (value == null) return "";

        // Line breaks and br tags become a marker before parsing because Jsoup's text() collapses
        // whitespace. The hr replacement runs first, so its own newlines also become markers. For
        // example, "a<br/>b" yields "a", a line separator, then "b".
        value = Jsoup.parse(value.replaceAll("<hr />", "\n----------\n")
                .replaceAll("\r\n|\n|<br\\s*/?>", "#~###")).
                text().trim();

        return value.replaceAll("#~###", System.lineSeparator());
    }

    public static String wrapInBlueFont(String text) {

        return " <small><small><font color='#0d47a1'>" + text + "</font></small></small> ";
    }
}
