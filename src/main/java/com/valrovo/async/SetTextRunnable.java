/*
 * Runnable that sets the text view reached through the holder's owner to the string given at
 * construction.
 */
package com.valrovo.async;

final class SetTextRunnable
	implements Runnable
{
	final SyncManager.TextHolder owner;
	final SyncManager unused;
	final String text;

	SetTextRunnable(SyncManager.TextHolder owner, SyncManager unused, String text) {
		this.owner = owner;
		this.unused = unused;
		this.text = text;
	}

	public final void run()
	{
		owner.owner.textView.setText(text);
	}
}
