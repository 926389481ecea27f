package com.briteria.publishing.xmlrpc;

import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;

import java.util.List;
import java.util.Vector;

/**
 * The operations that every blog protocol implementation offers. Those an API lacks throw
 * BlogOperationNotSupportedException.
 */
public interface BlogOperations {
	/**
	 * A file to upload: the metaWeblog.newMediaObject struct.
	 */
	public static class MediaObjectInfo {
		public String name;
		public String type;
		public byte[] bits;
	}

	/** @return a list of BlogInfo */
	List GetUsersBlogs(String user, String password) throws BlogOperationException;

	UserInfo GetUserInfo(String user, String password) throws BlogOperationException;

	String NewPost(String blogId, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException;

	boolean EditPost(String id, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException;

	BlogPost GetPost(String id, String user, String password) throws BlogOperationException;

	boolean DeletePost(String postID, String username, String password)
			throws BlogOperationException;

	/** @return a list of BlogPost */
	List GetRecentPosts(String blogId, String username, String password, int numPosts)
			throws BlogOperationException;

	String NewMediaObject(String blogId, String user, String password, MediaObjectInfo media)
			throws BlogOperationException;

	/** @return a list of category structs (Maps) */
	List GetCategories(String blogId, String user, String password)
			throws BlogOperationException;

	List getPostCategories(String postId, String user, String password)
			throws BlogOperationException;

	void setPostCategories(String postId, String user, String password, Vector categories)
			throws BlogOperationException;
}
