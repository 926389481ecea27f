package com.briteria.publishing;

import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.publishing.xmlrpc.BlogOperations;
import com.briteria.publishing.xmlrpc.BloggerGData;
import com.briteria.publishing.xmlrpc.BloggerAPI;
import com.briteria.publishing.xmlrpc.LiveJournalAPI;
import com.briteria.publishing.xmlrpc.MetaweblogAPI;
import com.briteria.publishing.xmlrpc.MovableTypeApi;

import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * Picks a protocol implementation for each call from the platform, and builds a new API object
 * every time. Which API serves a platform differs per operation, so check each switch when adding
 * a platform.
 */
public class SmartBlogApi implements BlogOperations {
	private URL url;
	private int platform;
	private MetaweblogAPI metaweblog;
	private MovableTypeApi mt;
	private BloggerAPI blogger;

	/**
	 * Only UNKNOWN and numbers outside 0 to 13 are rejected, because getApi maps every known
	 * platform to a supported API. url is stored unchecked.
	 */
	public SmartBlogApi(int platform, URL url)
			throws BlogPlatformNotSupportedException {
		if (!supportsPlatform(platform)) {
			throw new BlogPlatformNotSupportedException();
		}

		this.platform = platform;
		this.url = url;
	}

	/************************************************************************/
	// Blogger API
	/**
	 * Get user blogs
	 * 
	 * @param user
	 *            user name
	 * @param password
	 *            password
	 * @return a list of the user's blogs
	 * @throws BlogOperationException
	 */
	public List GetUsersBlogs(String user, String password)
			throws BlogOperationException {
		BlogOperations ops = null;

		// Listing blogs goes through the Blogger API for every platform except LiveJournal,
		// including MetaWeblog and MovableType ones.
		switch (platform) {
		case BlogPlatforms.LIVEJOURNAL: // LiveJournal API
			ops = new LiveJournalAPI(url);
			break;
		default:
			ops = new BloggerAPI(url);
			break;
		}

		return ops.GetUsersBlogs(user, password);
	}

	public UserInfo GetUserInfo(String user, String password)
			throws BlogOperationException {
		BlogOperations ops = null;

		switch (platform) {
		case BlogPlatforms.LIVEJOURNAL: // LiveJournal API
			ops = new LiveJournalAPI(url);
			break;
		default:
			ops = new BloggerAPI(url);
			break;
		}

		return ops.GetUserInfo(user, password);
	}

	/**
	 * Posts a new entry to a weblog. Returns new post id as string.
	 * 
	 * @param blogId
	 *            blog Id
	 * @param user
	 *            user name
	 * @param password
	 *            user password
	 * @param post
	 *            data of the post to be loaded
	 * @param publish
	 *            boolean whether the post will be published yet
	 * @return new post id
	 * @throws BlogOperationException
	 */
	public String NewPost(String blogId, String user, String password,
			BlogPost post, boolean publish) throws BlogOperationException {
		BlogOperations ops = null;

		// DAIRYLAND and SQUARESPACE pass the constructor, but every switch like this one sends
		// them to the default and throws.
		switch (platform) {
		case BlogPlatforms.METAWEBLOG: // Metaweblog API
		case BlogPlatforms.MSN: // MSN uses Metaweblog API
		case BlogPlatforms.LYCOS: // Lycos uses Metaweblog API
			ops = new MetaweblogAPI(url);
			break;

		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // Typepad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		case BlogPlatforms.BLOGGER: // Blogger API
			ops = new BloggerAPI(url);
			break;

		// BLOGGER2 uses BloggerGData here, in EditPost and in GetRecentPosts, but BloggerAPI in
		// GetPost and DeletePost.
		case BlogPlatforms.BLOGGER2: // Blogger API
			ops = new BloggerGData(url);
			break;

		case BlogPlatforms.LIVEJOURNAL: // LiveJournal API
			ops = new LiveJournalAPI(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.NewPost(blogId, user, password, post, publish);
	}

	/**
	 * Updates the specified post.
	 * 
	 * @param id
	 *            Post ID
	 * @param user
	 *            user name
	 * @param password
	 *            user's password
	 * @param post
	 *            the post data
	 * @param publish
	 *            publish the post
	 * @return true if editing succeeded
	 * @throws BlogOperationException
	 */
	public boolean EditPost(String id, String user, String password,
			BlogPost post, boolean publish) throws BlogOperationException {
		BlogOperations ops = null;

		switch (platform) {
		case BlogPlatforms.METAWEBLOG: // Metaweblog API
		case BlogPlatforms.MSN: // MSN uses Metaweblog API
		case BlogPlatforms.LYCOS: // Lycos uses Metaweblog API
			ops = new MetaweblogAPI(url);
			break;

		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // Typepad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		case BlogPlatforms.BLOGGER: // Blogger API
			ops = new BloggerAPI(url);
			break;

		case BlogPlatforms.BLOGGER2: // Blogger API
			ops = new BloggerGData(url);
			break;

		case BlogPlatforms.LIVEJOURNAL: // LiveJournal API
			ops = new LiveJournalAPI(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.EditPost(id, user, password, post, publish);
	}

	/**
	 * Retrieves the specified post.
	 * 
	 * @param id
	 *            Post ID
	 * @param user
	 *            user name
	 * @param password
	 *            user's password
	 * @return the requested post
	 * @throws BlogOperationException
	 */
	public BlogPost GetPost(String id, String user, String password)
			throws BlogOperationException {
		BlogOperations ops = null;

		switch (platform) {
		case BlogPlatforms.METAWEBLOG: // Metaweblog API
		case BlogPlatforms.MSN: // MSN uses Metaweblog API
		case BlogPlatforms.LYCOS: // Lycos uses Metaweblog API
			ops = new MetaweblogAPI(url);
			break;

		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // Typepad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		// Both Blogger constants read posts through BloggerAPI.
		case BlogPlatforms.BLOGGER: // Blogger API
		case BlogPlatforms.BLOGGER2: // Blogger API
			ops = new BloggerAPI(url);
			break;

		case BlogPlatforms.LIVEJOURNAL: // LiveJournal API
			ops = new LiveJournalAPI(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.GetPost(id, user, password);
	}

	/**
	 * Deletes a post.
	 * 
	 * @param postID
	 *            Post ID
	 * @param username
	 *            user name
	 * @param password
	 *            user's password
	 * @return the result of the delete operation
	 * @throws BlogOperationException
	 */
	public boolean DeletePost(String postID, String username, String password)
			throws BlogOperationException {
		BlogOperations ops = null;

		// Deletion differs from the other operations. Blogware, TypePad and MSN delete through the
		// Blogger API.
		switch (platform) {
		case BlogPlatforms.METAWEBLOG: // Metaweblog API
		case BlogPlatforms.LYCOS: // Lycos Blog Builder uses MetaWeblog API
			// for deletion
			ops = new MetaweblogAPI(url);
			break;

		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		case BlogPlatforms.BLOGWARE: // Blogware deletes via Blogger API
		case BlogPlatforms.TYPEPAD: // Typepad deletes via Blogger API
		case BlogPlatforms.MSN: // MSN deletes via Blogger API
		case BlogPlatforms.BLOGGER: // Blogger API
		case BlogPlatforms.BLOGGER2: // Blogger API
			ops = new BloggerAPI(url);
			break;

		case BlogPlatforms.LIVEJOURNAL: // LiveJournal API
			ops = new LiveJournalAPI(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.DeletePost(postID, username, password);
	}

	/**
	 * Returns a list of recent posts for the specified blog.
	 * 
	 * @param blogId
	 *            blog id
	 * @param username
	 *            user name
	 * @param password
	 *            user's password
	 * @param numPosts
	 *            Number of recent posts to fetch.
	 * @return a list of recent posts
	 * @throws BlogOperationException
	 */
	public List GetRecentPosts(String blogId, String username, String password,
			int numPosts) throws BlogOperationException {
		BlogOperations ops = null;

		// BLOGGER (0) is not listed and throws here.
		switch (platform) {
		case BlogPlatforms.METAWEBLOG: // Metaweblog API
		case BlogPlatforms.MSN: // MSN uses Metaweblog API
		case BlogPlatforms.LYCOS: // Lycos uses Metaweblog API
			ops = new MetaweblogAPI(url);
			break;

		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // Typepad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		case BlogPlatforms.BLOGGER2: // Blogger API
			ops = new BloggerGData(url);
			break;

		case BlogPlatforms.LIVEJOURNAL: // LiveJournal API
			ops = new LiveJournalAPI(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.GetRecentPosts(blogId, username, password, numPosts);
	}

	/************************************************************************/
	// Metaweblog API

	/**
	 * Uploads a file.
	 * 
	 * @param blogId
	 *            blogid
	 * @param user
	 *            user name
	 * @param password
	 *            user's password
	 * @param media
	 *            MediaObjectInfo with the file.
	 * @return A URL of the uploaded file.
	 * @throws BlogOperationException
	 */
	public String NewMediaObject(String blogId, String user, String password,
			MediaObjectInfo media) throws BlogOperationException {
		BlogOperations ops = null;

		// MSN, both Blogger constants and LiveJournal throw here.
		switch (platform) {
		case BlogPlatforms.METAWEBLOG: // Metaweblog API
		case BlogPlatforms.LYCOS: // Lycos uses Metaweblog API
			ops = new MetaweblogAPI(url);
			break;

		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // Typepad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.NewMediaObject(blogId, user, password, media);
	}

	/**
	 * Blogger and LiveJournal platforms throw.
	 */
	public List GetCategories(String blogId, String user, String password)
			throws BlogOperationException {
		BlogOperations ops = null;

		switch (platform) {
		case BlogPlatforms.METAWEBLOG: // Metaweblog API
		case BlogPlatforms.MSN: // MSN uses Metaweblog API
		case BlogPlatforms.LYCOS: // Lycos uses Metaweblog API
			ops = new MetaweblogAPI(url);
			break;

		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // Typepad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.GetCategories(blogId, user, password);
	}

	/************************************************************************/
	// MovableType API specific
	public List getPostCategories(String postId, String user, String password)
			throws BlogOperationException {
		// Only the MovableType family is accepted. Every other platform throws
		// BlogOperationNotSupportedException.
		MovableTypeApi ops = null;

		switch (platform) {
		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // TypePad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		return ops.getPostCategories(postId, user, password);
	}

	/**
	 * Set post category for post published by publishing site
	 * 
	 * @param postId
	 *            post reference
	 * @param user
	 *            login
	 * @param password
	 *            password
	 * @param categories
	 *            the categories to assign
	 * @throws BlogOperationException
	 *             in case of error
	 */
	public void setPostCategories(String postId, String user,
			String password, Vector categories) throws BlogOperationException {
		MovableTypeApi ops = null;

		switch (platform) {
		case BlogPlatforms.MOVABLETYPE: // MovableType API
		case BlogPlatforms.WORDPRESS: // WordPress uses MovableTypeApi
		case BlogPlatforms.BLOGWARE: // Blogware uses MovableType API
		case BlogPlatforms.DRUPAL: // Drupal uses MovableType API
		case BlogPlatforms.BLOGHARBOR: // BlogHarbor uses MovableType API
		case BlogPlatforms.TYPEPAD: // TypePad uses MovableType API
			ops = new MovableTypeApi(url);
			break;

		default:
			throw new BlogOperationNotSupportedException();
		}

		ops.setPostCategories(postId, user, password, categories);
	}

	/**
	 * Check if the current platform supports the current publisher and if it
	 * has a corresponding implementation
	 * 
	 * @param platform
	 *            the platform
	 * @return true if supported, false otherwise
	 */
	public static boolean supportsPlatform(int platform) {
		// BLOGGER2 and LIVEJOURNAL appear because getApi returns those platforms themselves as
		// their API.
		int api = BlogPlatforms.getApi(platform);
		if (api == BlogPlatforms.BLOGGER || api == BlogPlatforms.BLOGGER2
				|| api == BlogPlatforms.METAWEBLOG
				|| api == BlogPlatforms.MOVABLETYPE
				|| api == BlogPlatforms.LIVEJOURNAL) {
			return true;
		} else {
			return false;
		}
	}
}
