package com.briteria.publishing;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Provides various methods for dealing with blog platform identifiers.
 *
 */
public class BlogPlatforms {
	/**
	 * Unknown platform
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Blogger API
	 */
	public static final int BLOGGER = 0;

	/**
	 * Metaweblog API
	 */
	public static final int METAWEBLOG = 1;

	/**
	 * MovableType API
	 */
	public static final int MOVABLETYPE = 2;

	/**
	 * WordPress
	 */
	public static final int WORDPRESS = 3;

	/**
	 * BlogWare
	 */
	public static final int BLOGWARE = 4;

	/**
	 * TypePad
	 */
	public static final int TYPEPAD = 5;

	/**
	 * The DairyLand Blogging Engine
	 */
	public static final int DAIRYLAND = 6;

	/**
	 * SquareSpace
	 */
	public static final int SQUARESPACE = 7;

	/**
	 * BlogHarbor
	 */
	public static final int BLOGHARBOR = 8;

	/**
	 * Drupal
	 */
	public static final int DRUPAL = 9;

	/**
	 * MSN Spaces
	 */
	public static final int MSN = 10;

	/**
	 * Blogger
	 */
	public static final int BLOGGER2 = 11;

	/**
	 * Lycos Blog Builder
	 */
	public static final int LYCOS = 12;

	/**
	 * LiveJournal
	 */
	public static final int LIVEJOURNAL = 13;

	/**
	 * Filled lazily by getStrings. Element i is the name of platform constant i, so the add order
	 * there must follow the constant values 0 to 13.
	 */
	static Vector strings;

	/**
	 * Maps a string to a platform constant. The string is, for example,
	 * the contents of the &lt;EngineName&gt; RSD tag.
	 *
	 * @param str
	 *            the string to be mapped
	 * @return the corresponding platform
	 */
	public static int fromString(String str) {
		// Stays UNKNOWN when no keyword below matches, and on an empty string.
		int res = UNKNOWN;

		// str must be non-null. Lower-casing makes every keyword test case-insensitive. Each
		// pattern is ".*x.*" without DOTALL, so a keyword on a later line of a multi-line string
		// does not match.
		String lcstr = str.toLowerCase();

		// Blogger API
		if (lcstr.matches(".*blogger.*")) {
			// Each test overwrites res, so the last matching keyword wins: "movabletype wordpress"
			// gives WORDPRESS. "blogger" maps to BLOGGER2, so BLOGGER (0), DAIRYLAND, SQUARESPACE
			// and BLOGHARBOR are never returned.
			res = BLOGGER2;
		}

		// Blogger API
		if (lcstr.matches(".*blogspot.*")) {
			res = BLOGGER2;
		}

		// MetaWeblog API
		if (lcstr.matches(".*metaweblog.*")) {
			res = METAWEBLOG;
		}

		// MovableType
		if (lcstr.matches(".*movable.*")) {
			res = MOVABLETYPE;
		}

		// WordPress
		if (lcstr.matches(".*wordpress.*")) {
			res = WORDPRESS;
		}

		// Blogware
		if (lcstr.matches(".*blogware.*")) {
			res = BLOGWARE;
		}

		// TypePad
		if (lcstr.matches(".*typepad.*")) {
			res = TYPEPAD;
		}

		// MSN Spaces
		if (lcstr.matches(".*msn.*")) {
			// Matches any string containing "msn" anywhere, not just an engine name.
			res = MSN;
		}

		// Drupal
		if (lcstr.matches(".*drupal.*")) {
			res = DRUPAL;
		}

		// Lycos Blog Builder
		if (lcstr.matches(".*lycos.*")) {
			res = LYCOS;
		}

		// LiveJournal
		if (lcstr.matches(".*livejournal.*")) {
			res = LIVEJOURNAL;
		}

		return res;
	}

	/**
	 * Converts the platform constants to strings.
	 *
	 * @return a Vector of platform names, indexed by platform constant.
	 */
	public static Vector getStrings() {
		// The Vector is shared and returned itself, so callers that change it change every later
		// result.
		if (strings == null) {
			strings = new Vector();
			strings.add("Blogger API");
			strings.add("Metaweblog API");
			strings.add("MovableType");
			strings.add("WordPress");
			strings.add("Blogware");
			strings.add("TypePad");
			strings.add("DairyLand");
			strings.add("SquareSpace");
			strings.add("BlogHarbor");
			strings.add("Drupal");
			strings.add("MSN Spaces");
			strings.add("Blogger");
			strings.add("Lycos Blog Builder");
			strings.add("LiveJournal");
		}
		return strings;
	}

	/**
	 * Given a platform constant, returns the corresponding API. Most of the
	 * time, platforms and APIs are identical. Platforms that follow another
	 * platform's API are mapped to either the MovableType or the MetaWeblog
	 * API.
	 *
	 * @param platformId
	 *            the platform ID: either one of the platform constants, or the
	 *            exact result of a previous call to fromString
	 * @return the corresponding API, or UNKNOWN
	 */
	public static int getApi(int platformId) {
		// Overwritten by every branch of the switch.
		int api = 0;

		switch (platformId) {
		case BLOGGER: // Blogger API
		case METAWEBLOG: // MetaWeblog API
		case MOVABLETYPE: // MovableType
		case LIVEJOURNAL: // LiveJournal
		// BLOGGER2 and LIVEJOURNAL are their own API, so the result is 11 or 13, not one of 0 to
		// 2.
		case BLOGGER2: // Blogger API
			api = platformId;
			break;

		case WORDPRESS: // WordPress
		case BLOGWARE: // Blogware
		case TYPEPAD: // TypePad
		case BLOGHARBOR: // BlogHarbor
		case DRUPAL: // Drupal
			api = MOVABLETYPE; // MovableType
			break;

		case MSN: // MSN Spaces
		case LYCOS: // Lycos Blog Builder
		case SQUARESPACE:
		case DAIRYLAND:
			api = METAWEBLOG; // MetaWeblog API
			break;

		// UNKNOWN (-1) and any number outside 0 to 13 end here.
		default:
			api = UNKNOWN;
			break;
		}

		return api;
	}

	/**
	 * Indicates whether a certain platform supports API-based file uploads or
	 * not.
	 *
	 * @param platformId
	 *            the platform ID: either one of the platform constants, or the
	 *            exact result of a previous call to fromString
	 * @return true if the platform supports file uploads, false otherwise
	 */
	public static boolean supportsFileUploads(int platformId) {
		int api = getApi(platformId);

		// BLOGGER, BLOGGER2, LIVEJOURNAL and unknown IDs give false.
		if (api == METAWEBLOG || api == MOVABLETYPE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the default URL for a particular platform. This is a template URL
	 * that replaces the documented endpoint for various platforms.
	 *
	 * @param platformId
	 *            the platform
	 * @param baseUrl
	 *            the base blog URL
	 * @return the complete default URL
	 */
	public static String getDefaultEndpointPath(int platformId, URL baseUrl) {
		String url;

		try {
			// Only WORDPRESS derives its endpoint from baseUrl, by URL resolution. A base path
			// "/blog/" gives "/blog/xmlrpc.php", but "/blog" gives "/xmlrpc.php" because the last
			// segment is replaced.
			switch (platformId) {
			case TYPEPAD: // TypePad
				url = "http://www.typepad.com/t/api";
				break;
			case BLOGWARE: // BlogWare
			case BLOGHARBOR: // BlogHarbor
				url = "http://www.blogware.com/xmlrpc.cgi";
				break;
			case WORDPRESS:
				url = new URL(baseUrl, "xmlrpc.php").toString();
				break;
			case BLOGGER2:
				url = "http://www.blogger.com/api";
				break;
			case LIVEJOURNAL:
				url = "http://www.livejournal.com/interface/xmlrpc/";
				break;
			case MSN:
				url = "https://storage.msn.com/storageservice/MetaWeblog.rpc";
				break;
			case SQUARESPACE:
				url = "http://www.squarespace.com/do/process/external/PostInterceptor";
				break;
			default:
				// Platforms without a fixed endpoint use the blog URL unchanged. baseUrl must be
				// non-null here and for WORDPRESS.
				url = baseUrl.toString();
				break;
			}
		} catch (MalformedURLException e) {
			// Only the WORDPRESS branch can throw. Callers get an empty string, not null.
			url = "";
		}

		return url;
	}
}
