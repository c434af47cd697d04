/*
 * Same lazy initialization as AppImageLoader, but with the caller's context. Both share the
 * library singleton, so whichever runs first fixes the configuration, and contexts passed later
 * are ignored.
 */
package com.valrovo.net;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class ImageLoaderFactory
{
	public static ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
            loader.init(
										new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(
												new DisplayImageOptions.Builder().cacheInMemory()
														.cacheOnDisc()
														.build()).build());
		}
		return loader;
	}
}
