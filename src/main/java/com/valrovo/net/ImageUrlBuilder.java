/*
 * Builds image URLs of the form base/folder/id.jpg, using the saved full-size or small image base
 * URL.
 */
package com.valrovo.net;

public final class ImageUrlBuilder
{
	// Images are stored in folders of 200 ids each
	private static int folderFor(int bookId) {
		int prefix = bookId;
		// Ids above 1000000 drop their last three digits and keep six, so 123456789 becomes
		// 123456.
		if (bookId > 1000000) {
			prefix = (bookId / 1000) % 1000000;
		}
		// The folder is the upper bound of the 200-wide bucket. For example, 450 / 200 = 2 gives
		// folder 600, and ids 0 to 199 go to folder 200.
		int foldNumber = prefix / 200;
		return (foldNumber + 1) * 200;
	}

	public static String buildSmallImageUrl(ApiClient.ServerUrls urls, int bookId) {
		int foldNumber = folderFor(bookId);
		String reqUrl = urls.flatImageSmall + "/" + foldNumber + "/" + bookId + ".jpg";
		return reqUrl;
	}

	public static String buildImageUrl(ApiClient.ServerUrls urls, int bookId) {
		int foldNumber = folderFor(bookId);
		String reqUrl = urls.flatImage + "/" + foldNumber + "/" + bookId + ".jpg";
		return reqUrl;
	}
}
