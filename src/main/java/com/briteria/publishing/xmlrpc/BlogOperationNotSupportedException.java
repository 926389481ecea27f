package com.briteria.publishing.xmlrpc;

/**
 * The platform's API has no such operation.
 */
public class BlogOperationNotSupportedException extends BlogOperationException {
	public BlogOperationNotSupportedException() {
		super("Operation not supported by this blog platform");
	}
}
