package com.mp3downloader.net;

import com.mp3downloader.data.SearchList;
import com.yyxu.download.services.SongItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the MP3 site's pages.
 */
public class ParsingUtils {
	private static final Pattern SONG = Pattern
			.compile("<li id=\"song-(\\d+)\"><a href=\"([^\"]+)\">([^<]*)</a> - <b>([^<]*)</b> - <i>([^<]*)</i></li>");
	private static final Pattern PAGES = Pattern.compile("Page \\d+ of (\\d+)");
	private static final Pattern DIRECT_LINK = Pattern.compile("<a id=\"download\" href=\"([^\"]+)\"");

	/** The songs of one search page and the search's page count. */
	public static SearchList parseSearchList(String html) {
		SearchList list = new SearchList();
		Matcher m = SONG.matcher(html);
		while (m.find()) {
			SongItem item = new SongItem();
			item._id = Integer.parseInt(m.group(1));
			item._urlDownloadWindow = m.group(2);
			item._name = m.group(3);
			item._singer = m.group(4);
			item._album = m.group(5);
			list.mSongList.add(item);
		}
		m = PAGES.matcher(html);
		if (m.find()) {
			list.mTotalPage = Integer.parseInt(m.group(1));
		}
		return list;
	}

	/** The song's direct download link, or "" when the page has none. */
	public static String parseDirectDownloadLink(String html) {
		Matcher m = DIRECT_LINK.matcher(html);
		return m.find() ? m.group(1) : "";
	}
}
