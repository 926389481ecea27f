/*
 * Runs each publishing job end to end against the local blog server that StandIn.base() starts:
 * listing blogs, creating, reading, editing, listing and deleting posts, uploading media and
 * setting categories, across the API families. The helpers newAndEdit and recentAndDelete hold the
 * post checks that several tests share, and each test adds the calls its platform offers or
 * refuses. Platform discovery and the wrong-password errors are checked as well.
 */
package com.briteria.publishing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briteria.StandIn;
import com.briteria.data.BlogPost;
import com.briteria.publishing.xmlrpc.BlogInfo;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperations;
import com.briteria.publishing.xmlrpc.BloggerGData;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The publishing jobs through SmartBlogApi and BlogUtil, against the blog server stand-in.
 */
public class PublishingJobsTest {
	/**
	 * Base address of the one server instance that every test uses.
	 */
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		base = StandIn.base();
	}

	private SmartBlogApi api(int platform) throws Exception {
		// All XML-RPC platforms are pointed at the same /xmlrpc path; the tests vary only the
		// platform number.
		return new SmartBlogApi(platform, new URL(base + "/xmlrpc"));
	}

	private BlogPost post(String title, String content) {
		BlogPost post = new BlogPost();
		post.setTitle(title);
		post.setContent(content);
		post.setAuthor("Alice");
		return post;
	}

	/** A new post, read back, edited and read again; returns its id. */
	private String newAndEdit(SmartBlogApi api, String blogId) throws Exception {
		String id = api.NewPost(blogId, "alice", "secret", post("First", "Hello"), true);
		assertEquals("First", api.GetPost(id, "alice", "secret").getTitle());
		// EditPost must report true, and a fresh read must show both the new title and the new
		// content.
		assertTrue(api.EditPost(id, "alice", "secret", post("Second", "Hello again"), true));
		BlogPost read = api.GetPost(id, "alice", "secret");
		assertEquals("Second", read.getTitle());
		assertEquals("Hello again", read.getContent());
		return id;
	}

	/** The post leads the recent posts, then is deleted and leaves them. */
	private void recentAndDelete(SmartBlogApi api, String blogId, String id) throws Exception {
		// The newest post is expected first among at most five recent posts.
		assertEquals(id, ((BlogPost) api.GetRecentPosts(blogId, "alice", "secret", 5).get(0)).getPostId());
		assertTrue(api.DeletePost(id, "alice", "secret"));
		List recent = api.GetRecentPosts(blogId, "alice", "secret", 5);
		// After deletion the list may be empty or hold other posts, so the check is only that the
		// deleted id no longer leads it.
		assertTrue(recent.isEmpty() || !id.equals(((BlogPost) recent.get(0)).getPostId()));
	}

	@Test
	public void bloggerApi() throws Exception {
		SmartBlogApi api = api(BlogPlatforms.BLOGGER);
		BlogInfo blog = (BlogInfo) api.GetUsersBlogs("alice", "secret").get(0);
		assertEquals("alice's blog", blog.name);
		assertEquals(base + "/blogs/alice/", blog.url);
		assertEquals("alice", api.GetUserInfo("alice", "secret").nickname);
		String id = newAndEdit(api, blog.id);
		// After deletion a read of the same id must fail with BlogOperationException.
		assertTrue(api.DeletePost(id, "alice", "secret"));
		try {
			api.GetPost(id, "alice", "secret");
			fail();
		} catch (BlogOperationException e) {
		}
		// BLOGGER is not routed for recent posts, media or categories
		try {
			api.GetCategories(blog.id, "alice", "secret");
			fail();
		} catch (BlogOperationNotSupportedException e) {
		}
	}

	@Test
	public void metaWeblogApiWithMedia() throws Exception {
		SmartBlogApi api = api(BlogPlatforms.METAWEBLOG);
		String blogId = ((BlogInfo) api.GetUsersBlogs("alice", "secret").get(0)).id;
		recentAndDelete(api, blogId, newAndEdit(api, blogId));

		BlogOperations.MediaObjectInfo media = new BlogOperations.MediaObjectInfo();
		media.name = "note.txt";
		media.type = "text/plain";
		media.bits = new byte[] { 1, 2, 3, 'x' };
		// The URL returned for the upload is fetched back; one read into a ten-byte buffer must
		// yield exactly the four bytes sent.
		InputStream in = new URL(api.NewMediaObject(blogId, "alice", "secret", media)).openStream();
		byte[] served = new byte[10];
		assertEquals(4, in.read(served));
		in.close();
		assertArrayEquals(media.bits, new byte[] { served[0], served[1], served[2], served[3] });
		// The server offers three categories for this blog.
		assertEquals(3, api.GetCategories(blogId, "alice", "secret").size());
	}

	@Test
	public void movableTypeApiWithCategories() throws Exception {
		// The post is made through WordPress routing, then the same blog is reached through
		// Movable Type calls, so both must share blog and post ids.
		SmartBlogApi api = api(BlogPlatforms.WORDPRESS);
		String blogId = ((BlogInfo) api.GetUsersBlogs("alice", "secret").get(0)).id;
		String id = newAndEdit(api, blogId);

		api = api(BlogPlatforms.MOVABLETYPE);
		// Index 1 of the category list must be News; its map is passed back unchanged as the one
		// category to set.
		Map news = (Map) api.GetCategories(blogId, "alice", "secret").get(1);
		assertEquals("News", news.get("categoryName"));
		Vector categories = new Vector();
		categories.add(news);
		api.setPostCategories(id, "alice", "secret", categories);
		List set = api.getPostCategories(id, "alice", "secret");
		// Exactly one category is read back, and it is News.
		assertEquals(1, set.size());
		assertEquals("News", ((Map) set.get(0)).get("categoryName"));
		recentAndDelete(api, blogId, id);
	}

	@Test
	public void liveJournalApi() throws Exception {
		SmartBlogApi api = api(BlogPlatforms.LIVEJOURNAL);
		BlogInfo journal = (BlogInfo) api.GetUsersBlogs("alice", "secret").get(0);
		// On LiveJournal the journal id is the user name itself.
		assertEquals("alice", journal.id);
		assertEquals("alice", api.GetUserInfo("alice", "secret").nickname);
		recentAndDelete(api, journal.id, newAndEdit(api, journal.id));
		try {
			// Even an empty MediaObjectInfo must be refused with
			// BlogOperationNotSupportedException.
			api.NewMediaObject(journal.id, "alice", "secret", new BlogOperations.MediaObjectInfo());
			fail();
		} catch (BlogOperationNotSupportedException e) {
		}
	}

	@Test
	public void wrongPasswordGivesTheServersMessage() throws Exception {
		try {
			api(BlogPlatforms.METAWEBLOG).GetUsersBlogs("alice", "wrong");
			fail();
		} catch (BlogOperationException e) {
			// The server's fault text reaches the caller as the exception message.
			assertEquals("Wrong username or password.", e.getMessage());
		}
	}

	@Test
	public void discoveryFindsPlatformApiAndEndpoint() throws Exception {
		// discoverBlogPlatform returns, in order, the platform and the API to use, both as
		// Integer, and the endpoint URL string.
		Object[] wp = BlogUtil.discoverBlogPlatform(base + "/wp/");
		assertEquals(new Integer(BlogPlatforms.WORDPRESS), wp[0]);
		assertEquals(new Integer(BlogPlatforms.METAWEBLOG), wp[1]);
		assertEquals(base + "/xmlrpc", wp[2]);
		Object[] mt = BlogUtil.discoverBlogPlatform(base + "/mt");
		assertEquals(new Integer(BlogPlatforms.MOVABLETYPE), mt[0]);
		assertEquals(new Integer(BlogPlatforms.MOVABLETYPE), mt[1]);
		Object[] drupal = BlogUtil.discoverBlogPlatform(base + "/drupal/");
		// Drupal is recognised but has no usable API, so the API is UNKNOWN and the endpoint null.
		assertEquals(new Integer(BlogPlatforms.DRUPAL), drupal[0]);
		assertEquals(new Integer(BlogPlatforms.UNKNOWN), drupal[1]);
		assertNull(drupal[2]);
		assertEquals(new Integer(BlogPlatforms.LIVEJOURNAL),
				BlogUtil.discoverBlogPlatform(base + "/livejournal/")[0]);
		Object[] plain = BlogUtil.discoverBlogPlatform(base + "/plain/");
		assertEquals(new Integer(BlogPlatforms.UNKNOWN), plain[0]);
		// With UNKNOWN as the platform, getUsersBlogs returns null rather than throwing.
		assertNull(BlogUtil.getUsersBlogs(BlogPlatforms.UNKNOWN, new URL(base + "/plain/"), "alice", "secret"));

		assertEquals(new Integer(BlogPlatforms.UNKNOWN), BlogUtil.discoverBlogPlatform(base + "/private/")[0]);
		// The private blog is recognised only when the second account's credentials are passed;
		// without them it reads as UNKNOWN.
		Object[] secret = BlogUtil.discoverBlogPlatform(base + "/private/", "bob", "hunter2");
		assertEquals(new Integer(BlogPlatforms.WORDPRESS), secret[0]);
		assertEquals(new Integer(BlogPlatforms.MOVABLETYPE), secret[1]);
	}

	@Test
	public void bloggerThroughGData() throws Exception {
		// The endpoint is the fixed Blogger address from getDefaultEndpointPath; requests reach
		// the test server because StandIn.base() set it as the proxy.
		URL endpoint = new URL(BlogPlatforms.getDefaultEndpointPath(BlogPlatforms.BLOGGER2,
				new URL("http://alice.blogspot.com/")));
		SmartBlogApi api = new SmartBlogApi(BlogPlatforms.BLOGGER2, endpoint);
		String blogId = ((BlogInfo) api.GetUsersBlogs("alice", "secret").get(0)).id;
		String id = api.NewPost(blogId, "alice", "secret", post("First", "Hello"), true);
		assertTrue(api.EditPost(id, "alice", "secret", post("Second", "Hello again"), true));
		BlogPost recent = (BlogPost) api.GetRecentPosts(blogId, "alice", "secret", 5).get(0);
		assertEquals("Second", recent.getTitle());
		assertEquals("Hello again", recent.getContent());
		// The author set on the post comes back unchanged through GData.
		assertEquals("Alice", recent.getAuthor());
		assertEquals("Second", api.GetPost(id, "alice", "secret").getTitle());

		// BloggerGData is queried directly on the same endpoint and must see the same blog and the
		// edited post.
		BloggerGData gdata = new BloggerGData(endpoint);
		BlogInfo blog = (BlogInfo) gdata.GetUsersBlogs("alice", "secret").get(0);
		assertEquals(blogId, blog.id);
		assertEquals("alice's blog", blog.name);
		assertEquals(base + "/blogs/alice/", blog.url);
		assertEquals("alice", gdata.GetUserInfo("alice", "secret").nickname);
		assertEquals("Hello again", gdata.GetPost(id, "alice", "secret").getContent());

		recentAndDelete(api, blogId, id);
	}

	@Test
	public void bloggerWrongPassword() throws Exception {
		try {
			// The fixed Blogger endpoint with a wrong password; the expected message differs from
			// the XML-RPC one.
			new SmartBlogApi(BlogPlatforms.BLOGGER2, new URL("http://www.blogger.com/api"))
					.NewPost("1000", "alice", "wrong", post("x", "y"), true);
			fail();
		} catch (BlogOperationException e) {
			assertEquals("Authentication Failed.", e.getMessage());
		}
	}
}
