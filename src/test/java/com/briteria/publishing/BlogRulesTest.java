/*
 * Checks the publishing rules that need no server: how platform names are recognised and labelled,
 * which API each platform goes through, which platforms take uploads and where their default
 * endpoints lie, how line breaks convert, and how server dates shift by time zone.
 */
package com.briteria.publishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briteria.BriteriaApp;
import com.briteria.Preferences;
import com.briteria.data.Blog;

import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

/**
 * The rules that the publishing jobs rest on: platform names and mapping, line breaks, and
 * server time zones.
 */
public class BlogRulesTest {
	@Test
	public void platformNamesMapToPlatforms() {
		// fromString finds a keyword anywhere in the text and ignores case, as the upper-case
		// BLOGSPOT inside a blog address shows.
		assertEquals(BlogPlatforms.WORDPRESS, BlogPlatforms.fromString("WordPress 2.3"));
		assertEquals(BlogPlatforms.BLOGGER2, BlogPlatforms.fromString("http://alice.BLOGSPOT.com/"));
		assertEquals(BlogPlatforms.MOVABLETYPE, BlogPlatforms.fromString("Movable Type"));
		// the last keyword that matches wins
		assertEquals(BlogPlatforms.WORDPRESS, BlogPlatforms.fromString("movabletype wordpress"));
		assertEquals(BlogPlatforms.UNKNOWN, BlogPlatforms.fromString(""));
		// a keyword on a later line is not seen
		assertEquals(BlogPlatforms.UNKNOWN, BlogPlatforms.fromString("engine\nwordpress"));

		// BLOGGER and BLOGGER2 carry different display names.
		assertEquals("Blogger API", BlogPlatforms.getStrings().get(BlogPlatforms.BLOGGER));
		assertEquals("Blogger", BlogPlatforms.getStrings().get(BlogPlatforms.BLOGGER2));
		assertEquals("LiveJournal", BlogPlatforms.getStrings().get(BlogPlatforms.LIVEJOURNAL));
	}

	@Test
	public void platformsMapToApisUploadsAndEndpoints() throws Exception {
		// getApi maps a platform to the API family its calls use, such as Drupal to Movable Type
		// and MSN to MetaWeblog.
		assertEquals(BlogPlatforms.MOVABLETYPE, BlogPlatforms.getApi(BlogPlatforms.DRUPAL));
		assertEquals(BlogPlatforms.METAWEBLOG, BlogPlatforms.getApi(BlogPlatforms.MSN));
		assertEquals(BlogPlatforms.BLOGGER2, BlogPlatforms.getApi(BlogPlatforms.BLOGGER2));
		assertEquals(BlogPlatforms.UNKNOWN, BlogPlatforms.getApi(14));

		assertTrue(BlogPlatforms.supportsFileUploads(BlogPlatforms.TYPEPAD));
		assertTrue(BlogPlatforms.supportsFileUploads(BlogPlatforms.LYCOS));
		assertFalse(BlogPlatforms.supportsFileUploads(BlogPlatforms.BLOGGER2));
		assertFalse(BlogPlatforms.supportsFileUploads(BlogPlatforms.LIVEJOURNAL));

		// The WordPress default resolves xmlrpc.php against the blog URL like a relative link, so
		// the trailing slash decides the directory: /blog/ keeps it, /blog drops it.
		assertEquals("http://h/blog/xmlrpc.php", BlogPlatforms.getDefaultEndpointPath(
				BlogPlatforms.WORDPRESS, new URL("http://h/blog/")));
		assertEquals("http://h/xmlrpc.php", BlogPlatforms.getDefaultEndpointPath(
				BlogPlatforms.WORDPRESS, new URL("http://h/blog")));
		// BLOGGER2 names a fixed endpoint whatever the blog address; METAWEBLOG returns the
		// address unchanged.
		assertEquals("http://www.blogger.com/api", BlogPlatforms.getDefaultEndpointPath(
				BlogPlatforms.BLOGGER2, new URL("http://alice.blogspot.com/")));
		assertEquals("http://h/x", BlogPlatforms.getDefaultEndpointPath(
				BlogPlatforms.METAWEBLOG, new URL("http://h/x")));

		assertTrue(SmartBlogApi.supportsPlatform(BlogPlatforms.LYCOS));
		try {
			// An UNKNOWN platform is refused by the constructor with
			// BlogPlatformNotSupportedException.
			new SmartBlogApi(BlogPlatforms.UNKNOWN, new URL("http://h/"));
			fail();
		} catch (BlogPlatformNotSupportedException e) {
		}
	}

	@Test
	public void lineBreaksConvert() {
		assertEquals("a<br />\nb", BlogUtil.nl2br("a\nb"));
		// br2nl turns a lower-case <br /> or <br>, with the newlines right after it, into one
		// newline and leaves <BR> as it is; <p>x</p><p>y</p> becomes x, two newlines, y and one
		// newline.
		assertEquals("a\nb", BlogUtil.br2nl("a<br />\n\nb"));
		assertEquals("a\nb<BR>", BlogUtil.br2nl("a<br>b<BR>"));
		assertEquals("x\n\ny\n", BlogUtil.br2nl("<p>x</p><p>y</p>"));
	}

	@Test
	public void serverDatesMoveByTheBlogsZone() throws Exception {
		// user.home points at a new temporary directory before the Preferences object is built.
		System.setProperty("user.home", Files.createTempDirectory("prefs").toString());
		BriteriaApp.preferences = new Preferences();
		BriteriaApp.preferences.setPreference("Timezone", "GMT+01:00");

		Blog blog = new Blog();
		blog.setPlatform(BlogPlatforms.MOVABLETYPE);
		blog.setTimeZone("GMT+02:00");
		Date date = new Date(10000000L);
		BlogUtil.adjustTimezoneFromServer(blog, date);
		// The blog's own zone wins: GMT+02:00 moves the date back 7200000 ms, giving 2800000.
		assertEquals(10000000L - 7200000L, date.getTime());

		// no zone on the blog: the preference applies
		blog.setTimeZone(null);
		date = new Date(10000000L);
		BlogUtil.adjustTimezoneFromServer(blog, date);
		// With only the preference GMT+01:00, the date moves back 3600000 ms, to 6400000.
		assertEquals(10000000L - 3600000L, date.getTime());

		// other platforms keep the server's date
		blog.setPlatform(BlogPlatforms.METAWEBLOG);
		// The date passed in is the one already shifted, so an unchanged 6400000 shows that
		// METAWEBLOG leaves it as it is.
		BlogUtil.adjustTimezoneFromServer(blog, date);
		assertEquals(10000000L - 3600000L, date.getTime());
	}
}
