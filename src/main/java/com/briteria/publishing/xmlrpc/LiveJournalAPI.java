/*
 * Speaks LiveJournal's XML-RPC protocol: every call is "LJ.XMLRPC." plus a method name with a
 * single struct parameter that request seeds with the credentials, and the reply is read as a Map.
 * Blogs are journals: GetUsersBlogs lists the user's own journal first, then each shared journal
 * from usejournals, with page URLs built by journalUrl. Posts map to events: putEvent writes
 * subject, text and a broken-down date, and getEvents reads them back for GetPost and
 * GetRecentPosts. Media and category calls throw BlogOperationNotSupportedException.
 */
package com.briteria.publishing.xmlrpc;

import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * LiveJournal's XML-RPC protocol. A blog is a journal: the user's own (id = user name) or one of
 * the communities it may post to.
 */
public class LiveJournalAPI implements BlogOperations {
	/**
	 * Kept so journal page URLs can be derived from the endpoint's protocol, host and port.
	 */
	private URL url;
	private XmlRpcClient client;

	public LiveJournalAPI(URL url) {
		this.url = url;
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		client = new XmlRpcClient();
		client.setConfig(config);
	}

	private Map execute(String method, Hashtable struct) throws BlogOperationException {
		try {
			// The reply is cast to Map, so every method here expects a struct back; a fault or
			// transport error becomes BlogOperationException.
			return (Map) client.execute("LJ.XMLRPC." + method, new Object[] { struct });
		} catch (XmlRpcException e) {
			throw new BlogOperationException(e.getMessage(), e);
		}
	}

	private static Hashtable request(String user, String password) {
		// Every request struct starts with the username, password and ver 1; callers add the
		// method's own members to it.
		Hashtable s = new Hashtable();
		s.put("username", user);
		s.put("password", password);
		s.put("ver", new Integer(1));
		return s;
	}

	private String journalUrl(String name) {
		String port = url.getPort() == -1 ? "" : ":" + url.getPort();
		return url.getProtocol() + "://" + url.getHost() + port + "/users/" + name + "/";
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	public List GetUsersBlogs(String user, String password) throws BlogOperationException {
		Map result = execute("login", request(user, password));
		Vector blogs = new Vector();
		BlogInfo own = new BlogInfo();
		// The user's own journal always comes first, with the user name as id and the login
		// reply's fullname as its name.
		own.id = user;
		own.name = str(result.get("fullname"));
		own.url = journalUrl(user);
		blogs.add(own);
		// Shared journals arrive as bare names, which serve as both id and display name; a reply
		// without usejournals leaves just the own journal.
		Object[] journals = (Object[]) result.get("usejournals");
		if (journals != null) {
			for (int i = 0; i < journals.length; i++) {
				BlogInfo info = new BlogInfo();
				info.id = str(journals[i]);
				info.name = info.id;
				info.url = journalUrl(info.id);
				blogs.add(info);
			}
		}
		return blogs;
	}

	public UserInfo GetUserInfo(String user, String password) throws BlogOperationException {
		// Built from a login call alone: nickname and id are the user name, firstName holds the
		// full name, and email and lastName stay null.
		Map result = execute("login", request(user, password));
		UserInfo info = new UserInfo();
		info.nickname = user;
		info.id = user;
		info.firstName = str(result.get("fullname"));
		info.url = journalUrl(user);
		return info;
	}

	private static void putEvent(Hashtable s, BlogPost post) {
		// A null text or title is sent as "", never as a missing member.
		s.put("event", post.getContent() == null ? "" : post.getContent());
		s.put("subject", post.getTitle() == null ? "" : post.getTitle());
		s.put("lineendings", "unix");
		// Without a date the current time is used; the fields are taken in the JVM's default time
		// zone.
		Calendar cal = Calendar.getInstance();
		if (post.getDateCreated() != null) {
			cal.setTime(post.getDateCreated());
		}
		s.put("year", new Integer(cal.get(Calendar.YEAR)));
		// Calendar.MONTH counts from 0, hence the +1: March is sent as 3.
		s.put("mon", new Integer(cal.get(Calendar.MONTH) + 1));
		s.put("day", new Integer(cal.get(Calendar.DAY_OF_MONTH)));
		s.put("hour", new Integer(cal.get(Calendar.HOUR_OF_DAY)));
		s.put("min", new Integer(cal.get(Calendar.MINUTE)));
	}

	public String NewPost(String blogId, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException {
		Hashtable s = request(user, password);
		putEvent(s, post);
		// usejournal is set only for a journal other than the user's own; a null blogId or the
		// user name posts to the own journal.
		if (blogId != null && !blogId.equals(user)) {
			s.put("usejournal", blogId);
		}
		// The new entry's itemid is returned as a string; EditPost, GetPost and DeletePost parse
		// ids with new Integer, so they need this numeric form.
		return str(execute("postevent", s).get("itemid"));
	}

	public boolean EditPost(String id, String user, String password, BlogPost post,
			boolean publish) throws BlogOperationException {
		Hashtable s = request(user, password);
		// A non-numeric id throws NumberFormatException here, before any server call.
		s.put("itemid", new Integer(id));
		putEvent(s, post);
		// Returns true whenever editevent completes without a fault.
		execute("editevent", s);
		return true;
	}

	public boolean DeletePost(String postID, String username, String password)
			throws BlogOperationException {
		Hashtable s = request(username, password);
		s.put("itemid", new Integer(postID));
		// Removes the entry by editing it with an empty event text; true again means only that no
		// fault came back.
		s.put("event", "");
		execute("editevent", s);
		return true;
	}

	private List getEvents(Hashtable s) throws BlogOperationException {
		// A reply without an events array gives an empty list, since the loop condition checks for
		// null.
		Object[] events = (Object[]) execute("getevents", s).get("events");
		Vector posts = new Vector();
		// eventtime must match this pattern and is read in the JVM's default time zone; text that
		// does not match leaves dateCreated null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; events != null && i < events.length; i++) {
			Map e = (Map) events[i];
			BlogPost post = new BlogPost();
			post.setPostId(str(e.get("itemid")));
			post.setTitle(str(e.get("subject")));
			post.setContent(str(e.get("event")));
			post.setLink(str(e.get("url")));
			try {
				if (e.get("eventtime") != null) {
					post.setDateCreated(format.parse(str(e.get("eventtime"))));
				}
			} catch (ParseException ex) {
				// leave the date unset
			}
			posts.add(post);
		}
		return posts;
	}

	public BlogPost GetPost(String id, String user, String password)
			throws BlogOperationException {
		Hashtable s = request(user, password);
		// selecttype "one" asks for the single entry with this itemid; an empty result returns
		// null rather than throwing.
		s.put("selecttype", "one");
		s.put("itemid", new Integer(id));
		List posts = getEvents(s);
		return posts.isEmpty() ? null : (BlogPost) posts.get(0);
	}

	public List GetRecentPosts(String blogId, String username, String password, int numPosts)
			throws BlogOperationException {
		Hashtable s = request(username, password);
		// "lastn" with howmany fetches the newest numPosts entries; usejournal follows the same
		// own-journal rule as NewPost.
		s.put("selecttype", "lastn");
		s.put("howmany", new Integer(numPosts));
		if (blogId != null && !blogId.equals(username)) {
			s.put("usejournal", blogId);
		}
		return getEvents(s);
	}

	public String NewMediaObject(String blogId, String user, String password,
			MediaObjectInfo media) throws BlogOperationException {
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
