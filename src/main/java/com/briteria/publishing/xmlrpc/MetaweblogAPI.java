/*
 * Speaks the MetaWeblog API on top of BloggerAPI: post calls send a struct with separate title and
 * description instead of title-in-content text, and toPost is overridden so the inherited toPosts
 * reads MetaWeblog structs. GetUsersBlogs, GetUserInfo and DeletePost stay as inherited blogger.*
 * calls, while the metaWeblog.* calls here send no APPKEY. NewMediaObject and GetCategories add
 * calls Blogger 1 lacks; the per-post category calls still throw.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.data.BlogPost;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * MetaWeblog API. Blogs, user info and deletion come from the Blogger API.
 */
public class MetaweblogAPI extends BloggerAPI {
	public MetaweblogAPI(URL url) {
		super(url);
	}

	protected static Hashtable postStruct(BlogPost post) {
		Hashtable s = new Hashtable();
		// Null title or text becomes ""; dateCreated is left out of the struct when the post has
		// none, rather than sent as null.
		s.put("title", post.getTitle() == null ? "" : post.getTitle());
		s.put("description", post.getContent() == null ? "" : post.getContent());
		if (post.getDateCreated() != null) {
			s.put("dateCreated", post.getDateCreated());
		}
		return s;
	}

	/**
	 * Title, content and link come from their own members, so no "<title>" parsing happens here; a
	 * missing member gives null.
	 */
	protected BlogPost toPost(Map s) {
		BlogPost post = new BlogPost();
		post.setPostId(str(s.get("postid")));
		post.setAuthor(str(s.get("userid")));
		post.setTitle(str(s.get("title")));
		post.setContent(str(s.get("description")));
		post.setLink(str(s.get("link")));
		post.setDateCreated((Date) s.get("dateCreated"));
		return post;
	}

	public String NewPost(String blogId, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException {
		return str(execute("metaWeblog.newPost", new Object[] { blogId, user, password,
				postStruct(post), Boolean.valueOf(publish) }));
	}

	public boolean EditPost(String id, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException {
		return toBoolean(execute("metaWeblog.editPost", new Object[] { id, user, password,
				postStruct(post), Boolean.valueOf(publish) }));
	}

	public BlogPost GetPost(String id, String user, String password)
			throws BlogOperationException {
		return toPost((Map) execute("metaWeblog.getPost",
				new Object[] { id, user, password }));
	}

	public List GetRecentPosts(String blogId, String username, String password, int numPosts)
			throws BlogOperationException {
		return toPosts(execute("metaWeblog.getRecentPosts",
				new Object[] { blogId, username, password, new Integer(numPosts) }));
	}

	public String NewMediaObject(String blogId, String user, String password,
			MediaObjectInfo media) throws BlogOperationException {
		// The file's name, type and bytes form the upload struct; the reply struct's url member is
		// returned, or null if it has none.
		Hashtable s = new Hashtable();
		s.put("name", media.name);
		s.put("type", media.type);
		s.put("bits", media.bits);
		Map result = (Map) execute("metaWeblog.newMediaObject",
				new Object[] { blogId, user, password, s });
		return str(result.get("url"));
	}

	public List GetCategories(String blogId, String user, String password)
			throws BlogOperationException {
		// The category structs come back as raw Maps, not converted into any bean.
		return toList(execute("metaWeblog.getCategories", new Object[] { blogId, user, password }));
	}
}
