/*
 * Speaks the Blogger API 1 over XML-RPC: each operation builds a positional parameter array
 * starting with APPKEY, sends it through execute, and converts the reply (arrays, Maps of struct
 * members, Booleans) into BlogInfo, UserInfo or BlogPost objects. Titles are folded into the
 * content by encodeContent and split back out by toPost. Subclasses reuse execute, toList,
 * toBoolean, str and toPosts and override toPost to read their own struct format; the media and
 * category calls throw BlogOperationNotSupportedException.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Blogger API 1 over XML-RPC. Blogger 1 posts have no title, so the title travels at the start
 * of the content as "&lt;title&gt;...&lt;/title&gt;".
 */
public class BloggerAPI implements BlogOperations {
	/**
	 * Sent as the first parameter of every blogger.* call in this class.
	 */
	protected static final String APPKEY = "0123456789ABCDEF";

	protected XmlRpcClient client;

	/**
	 * One client per instance, bound to the given endpoint URL for all calls.
	 */
	public BloggerAPI(URL url) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		client = new XmlRpcClient();
		client.setConfig(config);
	}

	/**
	 * Calls a remote method; faults and transport errors become BlogOperationException.
	 */
	protected Object execute(String method, Object[] params) throws BlogOperationException {
		try {
			// Only XmlRpcException is wrapped; its message is kept so callers can show it to the
			// user.
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			throw new BlogOperationException(e.getMessage(), e);
		}
	}

	/** @return the array result as a list of its elements (structs arrive as Maps) */
	protected static List toList(Object result) {
		Vector list = new Vector();
		// Anything that is not an Object[], including null, gives an empty list instead of an
		// error.
		if (result instanceof Object[]) {
			Object[] items = (Object[]) result;
			for (int i = 0; i < items.length; i++) {
				list.add(items[i]);
			}
		}
		return list;
	}

	protected static boolean toBoolean(Object result) {
		// Only Boolean.TRUE gives true; null, Boolean.FALSE or any other type gives false.
		return Boolean.TRUE.equals(result);
	}

	protected static String str(Object o) {
		return o == null ? null : o.toString();
	}

	public List GetUsersBlogs(String user, String password) throws BlogOperationException {
		List structs = toList(execute("blogger.getUsersBlogs",
				new Object[] { APPKEY, user, password }));
		Vector blogs = new Vector();
		for (int i = 0; i < structs.size(); i++) {
			// Each element must be a Map; the members read are url, blogid and blogName, and
			// missing ones become null.
			Map s = (Map) structs.get(i);
			BlogInfo info = new BlogInfo();
			info.url = str(s.get("url"));
			info.id = str(s.get("blogid"));
			info.name = str(s.get("blogName"));
			blogs.add(info);
		}
		return blogs;
	}

	public UserInfo GetUserInfo(String user, String password) throws BlogOperationException {
		Map s = (Map) execute("blogger.getUserInfo", new Object[] { APPKEY, user, password });
		UserInfo info = new UserInfo();
		info.nickname = str(s.get("nickname"));
		info.id = str(s.get("userid"));
		info.url = str(s.get("url"));
		info.email = str(s.get("email"));
		info.firstName = str(s.get("firstname"));
		info.lastName = str(s.get("lastname"));
		return info;
	}

	protected static String encodeContent(BlogPost post) {
		// Null content becomes "" and a null title leaves the content alone; title "Hi" with
		// content "Body" gives "<title>Hi</title>Body".
		String content = post.getContent() == null ? "" : post.getContent();
		if (post.getTitle() == null) {
			return content;
		}
		return "<title>" + post.getTitle() + "</title>" + content;
	}

	/** Reads a post struct of this API; MetaweblogAPI reads its own. */
	protected BlogPost toPost(Map s) {
		BlogPost post = new BlogPost();
		post.setPostId(str(s.get("postid")));
		post.setAuthor(str(s.get("userid")));
		// dateCreated must be a Date or absent; any other type fails the cast.
		post.setDateCreated((Date) s.get("dateCreated"));
		String content = str(s.get("content"));
		// Reverses encodeContent: 7 and 8 are the lengths of "<title>" and "</title>", so
		// "<title>Hi</title>Body" yields title "Hi" and content "Body". Without a closing tag the
		// whole text stays as content and the title stays null.
		if (content != null && content.startsWith("<title>")) {
			int end = content.indexOf("</title>");
			if (end >= 0) {
				post.setTitle(content.substring(7, end));
				content = content.substring(end + 8);
			}
		}
		post.setContent(content);
		return post;
	}

	public String NewPost(String blogId, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException {
		// The reply, the new post's id, is returned as a string; publish travels as a Boolean.
		return str(execute("blogger.newPost", new Object[] { APPKEY, blogId, user, password,
				encodeContent(post), Boolean.valueOf(publish) }));
	}

	public boolean EditPost(String id, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException {
		// True only if the server answers with Boolean.TRUE.
		return toBoolean(execute("blogger.editPost", new Object[] { APPKEY, id, user, password,
				encodeContent(post), Boolean.valueOf(publish) }));
	}

	public BlogPost GetPost(String id, String user, String password)
			throws BlogOperationException {
		return toPost((Map) execute("blogger.getPost",
				new Object[] { APPKEY, id, user, password }));
	}

	public boolean DeletePost(String postID, String username, String password)
			throws BlogOperationException {
		// The trailing TRUE is the publish flag that blogger.deletePost expects.
		return toBoolean(execute("blogger.deletePost",
				new Object[] { APPKEY, postID, username, password, Boolean.TRUE }));
	}

	public List GetRecentPosts(String blogId, String username, String password, int numPosts)
			throws BlogOperationException {
		// numPosts travels as an Integer; each returned struct becomes a BlogPost through toPosts.
		return toPosts(execute("blogger.getRecentPosts",
				new Object[] { APPKEY, blogId, username, password, new Integer(numPosts) }));
	}

	/** @return the posts in an array of post structs */
	protected List toPosts(Object result) {
		// toPost is called virtually, so MetaweblogAPI's struct reader applies to its own results.
		List structs = toList(result);
		Vector posts = new Vector();
		for (int i = 0; i < structs.size(); i++) {
			posts.add(toPost((Map) structs.get(i)));
		}
		return posts;
	}

	public String NewMediaObject(String blogId, String user, String password,
			MediaObjectInfo media) throws BlogOperationException {
		// Blogger 1 has none of these four calls here; subclasses override the ones their API
		// offers.
		throw new BlogOperationNotSupportedException();
	}

	public List GetCategories(String blogId, String user, String password)
			throws BlogOperationException {
		throw new BlogOperationNotSupportedException();
	}

	public List getPostCategories(String postId, String user, String password)
			throws BlogOperationException {
		throw new BlogOperationNotSupportedException();
	}

	public void setPostCategories(String postId, String user, String password,
			Vector categories) throws BlogOperationException {
		throw new BlogOperationNotSupportedException();
	}
}
