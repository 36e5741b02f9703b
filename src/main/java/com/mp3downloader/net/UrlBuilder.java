/*
 * Builds the site's search page URL for an encoded keyword and page number.
 */
package com.mp3downloader.net;

import android.net.Uri;

public class UrlBuilder {
	public static final String SITE_URL = "http://mp3.example.com";

	public static String buildSearchListUrl(String keyword, int page) {
		return SITE_URL + "/search?q=" + Uri.encode(keyword) + "&page=" + page;
	}
}
