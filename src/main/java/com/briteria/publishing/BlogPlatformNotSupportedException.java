package com.briteria.publishing;

/**
 * Thrown when no protocol implementation serves a blog platform.
 */
public class BlogPlatformNotSupportedException extends Exception {
}
