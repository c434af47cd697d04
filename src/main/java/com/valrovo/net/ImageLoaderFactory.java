package com.valrovo.net;

import android.content.Context;

import com.b.a.b.d_2;
import com.b.a.b.e_2;

public final class ImageLoaderFactory
{
	/**
	 * Configures the shared loader only on first use; later calls return it unchanged.
	 */
	public static d_2 getImageLoader(Context context) {
        d_2 loader = d_2.a();
		if (!loader.b()) {
            loader.a(
										new e_2.a_2(context).a(
												new com.b.a.b.c_2.a_2().a()
														.b()
														.c()).a());
		}
		return loader;
	}
}
