package com.valrovo.reader.engine.text;

/**
 * Brings Persian and Arabic text to one spelling for searching: letter variants become one letter
 * and the vowel marks are stripped.
 */
public final class TextNormalizer {

    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        // Each replace maps a variant to one target letter, and no target is itself replaced, so
        // the order of the calls does not matter. Null gives null.
        return text.replace('\u064A', '\u06CC').replace('\u0649', '\u06CC').replace('\u0643', '\u06A9')
                .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627').replace('\u0671', '\u0627')
                .replace('\u0629', '\u0647').replace('\u0624', '\u0648');
    }

    /**
     * Strips the Arabic vowel and Quranic marks and the tatweel.
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        // The escapes become the characters themselves before the regex sees them, so the class
        // holds two ranges and two single marks.
        return text.replaceAll("[\u064B-\u065F\u0670\u06D6-\u06ED\u0640]", "");
    }
}
