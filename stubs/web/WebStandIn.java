/*
 * Serves geocode JSON on a loopback port, along with search pages of three songs, song pages with
 * a download link and generated song bytes, and answers 404 to anything else. start() reuses one
 * server and points only the plain HTTP proxy properties at it.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Local stand-in for the reverse geocoder that SplashActivity asks and the MP3 site that UrlBuilder
 * names; start() points the JVM's HTTP proxy at it.
 */
public class WebStandIn {
	static final int PER_PAGE = 3;

	/** name|singer|album; a song's id is its line number. Song 10's page has no link; file 11 is missing. */
	static final String[] SONGS = { "Summer Love|The Waves|Blue Days", "Love Me Again|Anna Reed|First Light",
			"Lonely Road|Sam Hill|Highway", "Dancing in Love|Mia Stone|Night Moves", "Morning Rain|The Waves|Blue Days",
			"Love Letters|Joe Park|Paper Hearts", "City Lights|Anna Reed|First Light", "Endless Love|Mia Stone|Night Moves",
			"Wild Heart|Sam Hill|Highway", "No Link Here|Broken Band|Lost", "Gone File|Broken Band|Lost" };

	static final String[] COUNTRIES = { "USA", "France" };
	/** each country's south, north, west and east */
	static final double[][] BOXES = { { 24.5, 49.5, -125, -66.9 }, { 42.3, 51.1, -4.8, 8.2 } };

	private static HttpServer sServer;

	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.createContext("/", WebStandIn::handle);
			sServer.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
	}

	/** The bytes of a song's file. */
	public static byte[] songBytes(int id) {
		byte[] data = new byte[40000 + id * 1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 + id);
		}
		return data;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String site = "http://" + ex.getRequestHeaders().getFirst("Host");
		String query = ex.getRequestURI().getRawQuery();
		String text = null;
		byte[] body = null;
		if (path.equals("/maps/api/geocode/json")) {
			String[] latLng = param(query, "latlng").split(",");
			text = geocode(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
		}
		else if (path.equals("/search")) {
			text = search(site, param(query, "q").toLowerCase(), Integer.parseInt(param(query, "page")));
		}
		else if (path.startsWith("/song/")) {
			int id = Integer.parseInt(path.substring(6));
			text = "<html><body><h1>" + SONGS[id - 1].split("\\|")[0] + "</h1>"
					+ (id == 10 ? "" : "<a id=\"download\" href=\"" + site + "/file/" + id + ".mp3\">Download</a>") + "</body></html>";
		}
		else if (path.startsWith("/file/") && !path.equals("/file/11.mp3")) {
			body = songBytes(Integer.parseInt(path.substring(6, path.length() - 4)));
		}
		if (text != null) {
			body = text.getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/**
	 * Unlike a real reverse geocoder, this one knows only two countries' bounding boxes, and its
	 * address is just the coordinates and the country name; any point outside them gives
	 * ZERO_RESULTS.
	 */
	private static String geocode(double lat, double lng) {
		for (int i = 0; i < BOXES.length; i++) {
			double[] b = BOXES[i];
			if (lat >= b[0] && lat <= b[1] && lng >= b[2] && lng <= b[3]) {
				return "{\"results\":[{\"formatted_address\":\"" + lat + "," + lng + ", " + COUNTRIES[i] + "\"}],\"status\":\"OK\"}";
			}
		}
		return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
	}

	private static String search(String site, String keyword, int page) {
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < SONGS.length; i++) {
			if (SONGS[i].toLowerCase().contains(keyword)) {
				found.add(i + 1);
			}
		}
		StringBuilder html = new StringBuilder("<html><body><ul>\n");
		for (int id : found.subList(Math.min(found.size(), (page - 1) * PER_PAGE), Math.min(found.size(), page * PER_PAGE))) {
			String[] song = SONGS[id - 1].split("\\|");
			html.append("<li id=\"song-" + id + "\"><a href=\"" + site + "/song/" + id + "\">" + song[0] + "</a> - <b>" + song[1]
					+ "</b> - <i>" + song[2] + "</i></li>\n");
		}
		int pages = (found.size() + PER_PAGE - 1) / PER_PAGE;
		return html.append("</ul><p>Page " + page + " of " + pages + "</p></body></html>").toString();
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
