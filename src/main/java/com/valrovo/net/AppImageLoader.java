package com.valrovo.net;

import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.valrovo.reader.MainApplication;

public final class AppImageLoader
{
	/**
	 * Configures the shared loader with the application context when it is not yet set up.
	 */
	public static d_2 getImageLoader() {
        d_2 loader = d_2.a();
		if (!loader.b()) {
            loader.a(
										new e_2.a_2(MainApplication.context).a(
												new com.b.a.b.c_2.a_2().a()
														.b()
														.c()).a());
		}
		return loader;
	}
}
