package com.valrovo.async;

import com.google.common.base.Function;

/**
 * Guava Function used by BookSync to build "h.<column>" select terms.
 */
final class ColumnPrefixer implements Function
{
	final BookSync owner;

	ColumnPrefixer(final BookSync owner)
	{
		this.owner = owner;
	}

	// Qualifies a column name with the "h" table alias
	public final Object apply(final Object column)
	{
		return "h.".concat(String.valueOf((String)column));
	}
}
