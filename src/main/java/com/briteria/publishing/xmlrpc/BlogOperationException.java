package com.briteria.publishing.xmlrpc;

/**
 * A blog operation failed: a server fault, a transport error or a refused sign-in.
 */
public class BlogOperationException extends Exception {
	public BlogOperationException(String message) {
		super(message);
	}

	public BlogOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
