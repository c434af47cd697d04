/*
 * Returns the Universal Image Loader singleton, initializing it on the first call with the
 * application context and default options that cache images in memory and on disk. Later calls
 * skip initialization, so the first configuration applied stays in effect.
 */
package com.valrovo.net;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valrovo.reader.MainApplication;

public final class AppImageLoader
{
	public static ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
            loader.init(
										new ImageLoaderConfiguration.Builder(MainApplication.context).defaultDisplayImageOptions(
												new DisplayImageOptions.Builder().cacheInMemory()
														.cacheOnDisc()
														.build()).build());
		}
		return loader;
	}
}
