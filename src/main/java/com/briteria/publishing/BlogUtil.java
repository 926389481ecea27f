package com.briteria.publishing;

import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperations;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.cyberneko.html.parsers.DOMParser;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for detecting a blog's platform, converting between newlines and HTML breaks,
 * adjusting server dates and listing a user's blogs.
 */
public class BlogUtil {
	/**
	 * This method discovers the platform ID of a blog at the specified URL.
	 * 
	 * @param url
	 *            the blog URL
	 * @param httpUser
	 *            the HTTP authentication user name
	 * @param httpPass
	 *            the HTTP authentication password
	 * @return an array having as <b>element [0]</b> the platform ID, found in
	 *         BlogPlatforms or -1 if detection has failed, as <b>element
	 *         [1]</b> the discovered API of the blog or -1 if detection failed
	 *         to discover an API, and as <b>element [2]</b> the endpoint URL
	 *         found in the RSD or null
	 */
	public static Object[] discoverBlogPlatform(String url, String httpUser,
			String httpPass) {
		String rsdUrl = null;
		String engineName = null;
		// api stays UNKNOWN unless the RSD names a preferred API.
		int platform = BlogPlatforms.UNKNOWN, api = BlogPlatforms.UNKNOWN;
		String endpoint = null;

		Logger.info("Autodiscovering platform for " + url); //$NON-NLS-1$

		// STEP 0: get the document at the provided url
		// ==================================================

		// first, see if there is a <link> element we can use
		Logger.info("Trying to find RSD from <link> element"); //$NON-NLS-1$
		Document doc = null;

		Logger.debug("Getting document from " + url); //$NON-NLS-1$

		HttpClient client = new HttpClient();
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
				httpUser, httpPass);

		HttpMethod method = null;
		InputStream is = null;
		try {
			method = new GetMethod(url);
			// Any port of the blog's host, so the RSD fetch on that host is answered too.
			client.getState().setCredentials(
					new AuthScope(method.getURI().getHost(), -1), creds);
			if (client.executeMethod(method) == HttpStatus.SC_OK) {
				is = method.getResponseBodyAsStream();
				InputSource in = new InputSource(is);
				DOMParser parser = new DOMParser();
				// set parser features
				parser.setProperty(
						"http://cyberneko.org/html/properties/names/elems",
						"upper");
				parser.setProperty(
						"http://cyberneko.org/html/properties/names/attrs",
						"upper");
				// parse document
				parser.parse(in);
				// Kept after this block for the meta generator fallback in step 2.
				doc = parser.getDocument();

				NodeList links = doc.getElementsByTagName("LINK");
				for (int i = 0; i < links.getLength(); i++) {
					NamedNodeMap attrs = links.item(i).getAttributes();
					Node relNode = attrs.getNamedItem("REL");
					Node hrefNode = attrs.getNamedItem("HREF");
					// The first LINK with rel EditURI wins. Its href may be relative and is
					// resolved below.
					if (relNode != null
							&& hrefNode != null
							&& relNode.getNodeValue().equalsIgnoreCase(
									"EditURI")) { //$NON-NLS-1$
						rsdUrl = hrefNode.getNodeValue();
						break;
					}
				}
			}
		} catch (SAXException e) {
			Logger.error("Exception parsing document from " + url + ": "
					+ e.getMessage());
		} catch (IOException e) {
			Logger.error("Exception reading from " + url + ": "
					+ e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (Exception e) {
					// do nothing
				}
			}
			// Returns the connection so the same client can fetch the RSD next.
			if (method != null)
				method.releaseConnection();
		}

		// STEP 1: get RSD
		// ===============
		if (rsdUrl == null) {
			// Fallback location under the blog's directory. A path "/blog" gives "/blog/rsd.xml".
			// Query and fragment are dropped, and port -1 keeps the default port.
			Logger.info("Trying /rsd.xml");

			try {
				URL u = new URL(url);
				String path = u.getPath();
				if (!path.endsWith("/")) { //$NON-NLS-1$
					path += "/";
				}
				rsdUrl = new URL(u.getProtocol(), u.getHost(), u.getPort(), path
						+ "rsd.xml").toString();
			} catch (MalformedURLException e) {
				Logger.error("Cannot create URL to get /rsd.xml: "
						+ e.getMessage());
			}
		}

		if (rsdUrl != null) {
			// RSD available - use it
			try {
				method = new GetMethod(rsdUrl);

				// A relative href is appended to the blog's directory. A blog path "/blog" and
				// href "rsd.php" give "/blog/rsd.php"; an href "/rsd.php" is kept as the path.
				if (method.getURI().isRelativeURI()) {
					// the URI provided is relative - create an absolute URL
					try {
						URL u = new URL(url);
						String path = u.getPath();
						if (!path.endsWith("/")) { //$NON-NLS-1$
							path += "/";
						}
						rsdUrl = new URL(u.getProtocol(), u.getHost(), u.getPort(),
								rsdUrl.startsWith("/") ? rsdUrl : path + rsdUrl).toString();
					} catch (MalformedURLException e) {
						Logger.error("Cannot create URL to get /rsd.xml: "
								+ e.getMessage());
					}
					method = new GetMethod(rsdUrl);
				}

				Logger.debug("Getting RSD document");
				if (client.executeMethod(method) == HttpStatus.SC_OK) {
					is = method.getResponseBodyAsStream();

					// parse document
					Logger.debug("Parsing RSD");
					SAXReader reader = new SAXReader();
					// Non-validating, and the features below stop the parse from fetching external
					// entities or DTDs. If a feature cannot be set, this is only logged and
					// parsing goes on.
					reader.setValidation(false);
					// keep external entities and DTDs out of the RSD document
					try {
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					} catch (SAXException e) {
						Logger.error("Cannot configure RSD parser: " + e.getMessage());
					}

					org.dom4j.Document dom = reader.read(is);
					Logger.debug(dom.asXML());

					Element rsd = dom.getRootElement();
					// A missing service or apis element throws NullPointerException, which is
					// caught below. Results found so far are kept.
					Element service = rsd.element("service"); //$NON-NLS-1$

					// Grab engine name
					Element engineNameElement = service
							.element("engineName"); //$NON-NLS-1$
					if (engineNameElement != null) {
						engineName = engineNameElement.getText();
						Logger
								.info("Found platform name from RSD: " + engineName); //$NON-NLS-1$
					}

					// Grab preferred API
					List apis = service.element("apis").elements("api"); //$NON-NLS-1$ //$NON-NLS-2$

					// The first api whose preferred attribute is "true" (any case) ends the loop,
					// even if it has no name or apiLink.
					for (Iterator it = apis.iterator(); it.hasNext();) {
						Element e = (Element) it.next();
						Attribute a = e.attribute("preferred"); //$NON-NLS-1$
						// convert the XML api value to a platform
						if (a != null) {
							if (a.getValue().equalsIgnoreCase("true")) { //$NON-NLS-1$
								Attribute name = e.attribute("name"); //$NON-NLS-1$
								// we have found the name of the API- see if we
								// can set the platform based on this name
								if (name != null) {
									// The API name goes through fromString, so "MetaWeblog" gives
									// METAWEBLOG and "Blogger" gives BLOGGER2.
									api = BlogPlatforms.fromString(name
											.getValue());
									Logger
											.info("Found preferred API from RSD: " + api); //$NON-NLS-1$
								}

								// extract endpoint url
								a = e.attribute("apiLink"); //$NON-NLS-1$
								if (a != null) {
									endpoint = a.getValue();
									Logger
											.info("Found endpoint URL from RSD: " + endpoint); //$NON-NLS-1$
								}

								break;
							}
						}
					}
				}
			} catch (HttpException e) {
				Logger.error("Exception getting RSD from " + rsdUrl + ": "
						+ e.getMessage());
			} catch (IOException e) {
				Logger.error("Exception reading from " + url + ": "
						+ e.getMessage());
			} catch (DocumentException e) {
				Logger.error("Exception parsing RSD from " + url + ": "
						+ e.getMessage());
			} catch (NullPointerException e) {
				Logger
						.error("NullPointerException trying to navigate RSD, the document is probably malformed"); //$NON-NLS-1$
				Logger.error(e.getMessage());
			} catch (IllegalArgumentException e) {
				Logger.error("Cannot get RSD from " + url + ": "
						+ e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (Exception e) {
						// do nothing
					}
				}
				method.releaseConnection();
			}
		}

		// STEP 2: check <meta name="generator">
		if (engineName == null) {
			if (doc != null) {
				// we have a document- look at the <meta name="generator"> tag
				Logger.info("Trying to guess from <meta name=\"generator\">"); //$NON-NLS-1$

				NodeList metas = doc.getElementsByTagName("META");
				for (int i = 0; i < metas.getLength(); i++) {
					NamedNodeMap attrs = metas.item(i).getAttributes();
					Node nameNode = attrs.getNamedItem("NAME");
					Node contentNode = attrs.getNamedItem("CONTENT");
					if (nameNode != null
							&& contentNode != null
							&& nameNode.getNodeValue().equalsIgnoreCase(
									"generator")) { //$NON-NLS-1$
						Logger.info("Found generator: " //$NON-NLS-1$
								+ contentNode.getNodeValue());
						engineName = contentNode.getNodeValue();
						break;
					}
				}
			}
		}

		// STEP 3: guess from blog URL
		if (engineName == null) {
			// RSD gave us nothing - attempt to guess based on the blog URL
			platform = BlogPlatforms.fromString(url);
		} else {
			// convert the engine name to a platform
			platform = BlogPlatforms.fromString(engineName);
		}

		// Elements 0 and 1 are boxed Integers, and element 2 may be null.
		return new Object[] { new Integer(platform), new Integer(api),
				endpoint };
	}

	/**
	 * This method discovers the platform ID of a blog at the specified URL.
	 * 
	 * @param url
	 *            the blog URL
	 * @return an array having as <b>element [0]</b> the platform ID, found in
	 *         BlogPlatforms, as <b>element [1]</b> the discovered API of
	 *         the blog, and as <b>element [2]</b> the endpoint URL found in
	 *         the RSD or null
	 */
	public static Object[] discoverBlogPlatform(String url) {
		// Empty credentials, for blogs without HTTP authentication.
		return discoverBlogPlatform(url, "", "");
	}

	/**
	 * Returns a new string in which all \n (newline) characters are replaced
	 * with &lt;br /&gt;.
	 */
	public static String nl2br(String s) {
		// The newline is kept after the tag: "a\nb" gives "a<br />\nb". s must be non-null.
		return s.replaceAll("\n", "<br />\n");
	}

	/**
	 * Returns a new string in which all &lt;br&gt; / &lt;br /&gt; tags, together
	 * with any newlines following them, are replaced with a newline, paragraphs
	 * are turned into newline-delimited text and leading newlines are removed.
	 */
	public static String br2nl(String s) {
		// A tag swallows the newlines after it: "a<br />\n\nb" gives "a\nb". Matching is
		// case-sensitive, so "<BR>" and "<p class=..>" are left alone.
		s = s.replaceAll("<br\\s*/?>\n*", "\n");
		Pattern p = Pattern.compile("<p>(.*?)</p>", Pattern.DOTALL);
		// "<p>x</p><p>y</p>" becomes "\nx\n\ny\n". replaceFirst then removes only the leading run
		// of newlines, giving "x\n\ny\n".
		return p.matcher(s).replaceAll("\n$1\n").replaceFirst("\n*", "");
	}

	/**
	 * Changes date in place for MovableType, WordPress and Blogware blogs only. The raw offset
	 * ignores daylight saving. "GMT+02:00" moves the date back 7200000 ms. An unrecognised zone ID
	 * gives GMT, so the offset is 0.
	 */
	public static void adjustTimezoneFromServer(Blog blog, Date date) {
		int platform = blog.getPlatform();
		String blogTz = blog.getTimeZone();
		if (platform == BlogPlatforms.MOVABLETYPE
				|| platform == BlogPlatforms.WORDPRESS
				|| platform == BlogPlatforms.BLOGWARE) {
			int offset = 0;
			if (blogTz != null) {
				offset = TimeZone.getTimeZone(blogTz).getRawOffset();
			} else {
				offset = TimeZone.getTimeZone(
						BriteriaApp.preferences.getString("Timezone"))
						.getRawOffset();
			}
			date.setTime(date.getTime() - offset);
		}
	}

	/**
	 * Returns null, not an exception, when SmartBlogApi rejects the platform.
	 */
	public static List getUsersBlogs(int platform, URL endpoint, String user,
			String pass) throws BlogOperationException {
		BlogOperations api = null;

		try {
			api = new SmartBlogApi(platform, endpoint);
		} catch (BlogPlatformNotSupportedException e) {
			Logger.error("Platform is not supported");
			return null;
		}
		return api.GetUsersBlogs(user, pass);
	}
}
