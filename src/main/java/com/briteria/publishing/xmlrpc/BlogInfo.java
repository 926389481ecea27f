package com.briteria.publishing.xmlrpc;

/**
 * One of the user's blogs, as the server lists it.
 */
public class BlogInfo {
	public String url;
	public String id;
	public String name;
}
