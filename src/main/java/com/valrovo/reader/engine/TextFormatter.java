package com.valrovo.reader.engine;

/**
 * Tidies a status message for display.
 */
public final class TextFormatter {
	private TextFormatter() {
	}

	/** Trims the text and leaves one space between words, e.g. " Syncing   notes " gives "Syncing notes". */
	public static String format(String text) {
		// \s+ also matches tabs and line breaks, so a message of several lines comes out as one
		// line; a null text throws.
		return text.trim().replaceAll("\\s+", " ");
	}
}
