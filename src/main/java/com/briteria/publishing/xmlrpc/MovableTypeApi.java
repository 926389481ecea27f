/*
 * Adds Movable Type's category calls to MetaweblogAPI: GetCategories uses mt.getCategoryList in
 * place of metaWeblog.getCategories, and the per-post category calls are implemented instead of
 * throwing. Results come back through toList as raw lists of Maps, and setPostCategories
 * normalises its input into the struct array mt.setPostCategories takes.
 */
package com.briteria.publishing.xmlrpc;

import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * MovableType API: MetaWeblog plus the mt.* category calls.
 */
public class MovableTypeApi extends MetaweblogAPI {
	public MovableTypeApi(URL url) {
		super(url);
	}

	public List GetCategories(String blogId, String user, String password)
			throws BlogOperationException {
		return toList(execute("mt.getCategoryList", new Object[] { blogId, user, password }));
	}

	public List getPostCategories(String postId, String user, String password)
			throws BlogOperationException {
		return toList(execute("mt.getPostCategories", new Object[] { postId, user, password }));
	}

	/**
	 * @param categories
	 *            category structs (Maps with categoryId and optionally isPrimary) or category ids
	 */
	public void setPostCategories(String postId, String user, String password,
			Vector categories) throws BlogOperationException {
		// Each entry becomes a struct with a string categoryId: the Vector ["3", {categoryId=5,
		// isPrimary=true}] is sent as [{categoryId="3"}, {categoryId="5", isPrimary=true}].
		// isPrimary is copied only when present, and an empty Vector sends an empty array.
		Object[] cats = new Object[categories.size()];
		for (int i = 0; i < cats.length; i++) {
			Object c = categories.get(i);
			Hashtable s = new Hashtable();
			if (c instanceof Map) {
				Map m = (Map) c;
				s.put("categoryId", str(m.get("categoryId")));
				if (m.get("isPrimary") != null) {
					s.put("isPrimary", m.get("isPrimary"));
				}
			} else {
				s.put("categoryId", String.valueOf(c));
			}
			cats[i] = s;
		}
		// The reply is not read; only a fault ends the call early, as a BlogOperationException.
		execute("mt.setPostCategories", new Object[] { postId, user, password, cats });
	}
}
