/*
 * Runnable that joins two strings with one space and formats the result through TextFormatter. It
 * then shows that text through the owner's callback, and does nothing while that callback is null.
 */
package com.valrovo.async;

import com.valrovo.reader.engine.TextFormatter;

final class MessageRunnable
	implements Runnable
{
	final SyncManager owner;
	final String first;
	final String second;

	MessageRunnable(SyncManager owner, String first, String second) {
		this.owner = owner;
		this.first = first;
		this.second = second;
	}

	public final void run()
	{
		if (owner.callback != null) {
			owner.callback.showText(TextFormatter.format(first + " " + second));
		}
	}
}
