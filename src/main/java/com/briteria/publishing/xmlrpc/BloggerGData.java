/*
 * Adapts the blog operations interface to the Google Data client for Blogger. Each operation that
 * contacts the service builds its own authenticated GoogleService from the credentials it is
 * given, through GetGoogleService. It then inserts, fetches, updates or deletes entries by URL and
 * converts between Entry and BlogPost. Post ids are the entry edit-link hrefs returned by NewPost
 * and GetRecentPosts, and EditPost, GetPost and DeletePost turn those strings back into URLs.
 * Client failures are wrapped in BlogOperationException, and the media and category operations
 * throw BlogOperationNotSupportedException.
 */
package com.briteria.publishing.xmlrpc;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;
import com.google.gdata.data.HtmlTextConstruct;
import com.google.gdata.data.Person;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.TextContent;
import com.google.gdata.data.XhtmlTextConstruct;
import com.google.gdata.util.AuthenticationException;
import com.briteria.data.BlogPost;
import com.briteria.data.UserInfo;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * BlogOperations implementation that uses Google Data for the Blogger API.
 * Post ids are the edit URLs of the entries, and those URLs are used
 * when fetching, editing and deleting posts.
 */
public class BloggerGData implements BlogOperations
{
    /**
     * Service name and application name passed to every GoogleService built in GetGoogleService.
     */
    protected final static String serviceName = "blogger";
    protected final static String applicationName = "Briteria-Briteria-3";
    /**
     * At 30000 ms, each connect and each read gives up after 30 seconds.
     */
    protected final static int connectTimeout = 30000; // milliseconds
    protected final static int readTimeout = 30000;    // milliseconds

    /**
     * Stores nothing, because every operation receives the blog id and credentials as its own
     * arguments.
     */
    public BloggerGData(URL blogUrl)
    {

    }

    public BloggerGData(URL blogUrl, String blogUserName, String blogPassword)
    {

    }


    /**
     * Builds a fresh service with fixed timeouts and logs in with the given credentials. An
     * authentication failure becomes a BlogOperationException carrying only a fixed message, while
     * any other exception is wrapped with its cause.
     */
    private GoogleService GetGoogleService(String blogUserName, String blogPassword)
            throws BlogOperationException
    {
        try {
            GoogleService myService = new GoogleService(serviceName, applicationName);

            myService.setConnectTimeout(connectTimeout);
            myService.setReadTimeout(readTimeout);
            // setUserCredentials performs the login request, so bad credentials raise
            // AuthenticationException at this line.
            myService.setUserCredentials(blogUserName, blogPassword);
            return myService;
        } catch (AuthenticationException authExc) {
            throw new BlogOperationException("Authentication Failed.");
        } catch (Exception exc) {
            throw new BlogOperationException(exc.getMessage(), exc);
        }

    }

    /**
     * Inserts a new entry into the blog's full posts feed and returns the inserted entry's
     * edit-link href, which this class uses as the post id everywhere else.
     */
    public String NewPost(
            String blogID,
            String blogUserName,
            String blogPassword,
            BlogPost postData,
            boolean publish) throws BlogOperationException
    {
        Entry entry = new Entry();
        // The service is built before the try block, so a login failure propagates as the
        // exception from GetGoogleService instead of being wrapped again here.
        GoogleService service = GetGoogleService(blogUserName, blogPassword);
        Entry insertedEntry;

        try {
            // The blog id is spliced directly into the feed path, and GetRecentPosts reads the
            // same path.
            URL myPostsUrl = new URL("http://www.blogger.com/feeds/" + blogID + "/posts/full");

            entry.setTitle(new PlainTextConstruct(postData.getTitle()));
            entry.setContent(new PlainTextConstruct(postData.getContent()));

            // The author gets the post's author name as its name, no URI, and the login user name
            // as its email.
            Person author = new Person(postData.getAuthor(), null, blogUserName);
            entry.getAuthors().add(author);
            insertedEntry = service.insert(myPostsUrl, entry);
        } catch (Exception exc) {
            throw new BlogOperationException(exc.getMessage(), exc);
        }
        // The edit link read here is the id that is later handed to EditPost, GetPost and
        // DeletePost.
        return insertedEntry.getEditLink().getHref();
    }

    /**
     * Fetches the current entry from the edit-URL id and replaces its title and content. It adds
     * the author only when no existing author has the same name, then writes the entry back,
     * returning true whenever no exception occurs.
     */
    public boolean EditPost(
            String blogPostID,
            String blogUserName,
            String blogPassword,
            BlogPost postData,
            boolean publish) throws BlogOperationException
    {
        // try to get the entry from its ID and then edit it.
        GoogleService service = GetGoogleService(blogUserName, blogPassword);

        try {
            URL postUrl = new URL(blogPostID);
            Entry entry = service.getEntry(postUrl, Entry.class);
            entry.setTitle(new PlainTextConstruct(postData.getTitle()));
            entry.setContent(new PlainTextConstruct(postData.getContent()));

            boolean authorFound = false;
            // Scans every author without stopping early, comparing exact names with equals. For
            // example, authors Ann and Bob with post author Bob leave the list unchanged.
            for (int i = 0; i < entry.getAuthors().size(); i++) {
                Person curPerson = entry.getAuthors().get(i);
                if (curPerson.getName().equals(postData.getAuthor())) {
                    authorFound = true;
                }
            }
            if (authorFound == false) // the author is not on the entry yet, so add them.
            {
                Person author = new Person(postData.getAuthor());
                entry.getAuthors().add(author);
            }
            // update sends the whole modified entry back to the same edit URL it was read from.
            service.update(postUrl, entry);
        } catch (Exception exc) {
            throw new BlogOperationException(exc.getMessage(), exc);
        }
        return true;
    }

    public BlogPost GetPost(
            String blogID,
            String blogPostID,
            String blogUserName,
            String blogPassword) throws BlogOperationException
    {
        // Delegates to the three-argument overload; the post id is already a full entry URL, so
        // the blog id plays no part.
        return GetPost(blogPostID, blogUserName, blogPassword);
    }

    /**
     * @param blogPostID    The ID of the blog posting
     * @param blogUserName  The username
     * @param blogPassword  The password
     * @return The blog posting represented as a BlogPost object
     */
    public BlogPost GetPost(
            String blogPostID,
            String blogUserName,
            String blogPassword) throws BlogOperationException
    {

        Entry entry = null;
        try {
            // Passing a null DateTime requests the entry without an if-modified-since condition.
            entry = GetGoogleService(blogUserName, blogPassword).getEntry(new URL(blogPostID),
                    Entry.class, (DateTime) null);
        } catch (Exception e) {
            throw new BlogOperationException(e.getMessage(), e);
        }

        BlogPost bp = new BlogPost();
        // A null entry yields an empty BlogPost instead of an exception; this method does not fill
        // in the post id or author, unlike GetRecentPosts.
        if (null != entry) {
            bp.setTitle(entry.getTitle().getPlainText());
            // getValue gives milliseconds since the epoch, which is what the Date constructor
            // expects.
            bp.setDateCreated(new Date(entry.getPublished().getValue()));
            bp.setContent(GooglePostContent(entry));
            bp.setLink(entry.getHtmlLink().getHref());
        }
        return bp;
    }

    /**
     * Given an entry, extracts and returns the content of it.
     *
     * @param entry The entry
     * @return the content
     */
    private String GooglePostContent(Entry entry)
    {

        // Starts empty, so content that is not TextContent, or text that is neither HTML nor
        // XHTML, comes back as an empty string.
        String s = "";
        if (entry.getContent() instanceof TextContent) {
            TextContent content = (TextContent) entry.getContent();

            // The text content may be HTML or XHTML; try HTML first.
            try {
                // The cast throws ClassCastException for other construct types, and the empty
                // catch simply falls through to the XHTML attempt.
                s = ((HtmlTextConstruct) content.getContent()).getHtml();
            } catch (Exception exc) {
            }


            // The XHTML attempt runs only when the HTML step produced nothing, which also covers
            // HTML whose text is empty.
            if (s.length() == 0) {
                // getBlob returns the XHTML markup as a string, and intern returns an equal pooled
                // string; any failure here leaves s empty.
                try {

                    // check if it is not an HTML text. If not it is a Xhtml text
                    s = ((XhtmlTextConstruct) content.getContent()).getXhtml().getBlob().intern();
                } catch (Exception e) {

                }
            }
        }
        return s;
    }

    /**
     * Reads the blog's posts feed and converts at most numberOfPosts entries in feed order. For
     * example, 10 entries with numberOfPosts 3 give the first three, while 2 entries with
     * numberOfPosts 5 give both.
     */
    public List GetRecentPosts(
            String blogID,
            String blogUserName,
            String blogPassword,
            int numberOfPosts) throws BlogOperationException
    {
        // A negative numberOfPosts makes the Vector constructor throw IllegalArgumentException
        // here, outside the try block, so it is not wrapped.
        Vector posts = new Vector(numberOfPosts);
        GoogleService service = GetGoogleService(blogUserName, blogPassword);

        try {
            URL theFeedUrl = new URL("http://www.blogger.com/feeds/" + blogID + "/posts/full");
            Feed feed = service.getFeed(theFeedUrl, Feed.class);
            List entryList = feed.getEntries();

            for (int i = 0; (i < entryList.size()) && (i < numberOfPosts); i++) {
                Entry entry = (Entry) entryList.get(i);
                BlogPost curPost = new BlogPost();
                // The edit link becomes the post id, so results can be passed straight to
                // EditPost, GetPost or DeletePost.
                curPost.setPostId(entry.getEditLink().getHref());
                curPost.setContent(GooglePostContent(entry));
                curPost.setDateCreated(new Date(entry.getPublished().getValue()));
                curPost.setLink(entry.getHtmlLink().getHref());
                String authorName = "";
                // The loop runs once, with j equal to 0, so only the first author is read; an
                // entry without authors keeps the empty name.
                for (int j = 0; j < 1; j++) {
                    if (j < entry.getAuthors().size())
                        authorName = entry.getAuthors().get(j).getName();
                }
                curPost.setAuthor(authorName);
                curPost.setTitle(entry.getTitle().getPlainText());
                posts.add(curPost);
            }
        } catch (Exception exc) {
            throw new BlogOperationException(exc.getMessage(), exc);
        }
        return posts;
    }

    public boolean DeletePost(
            String blogPostID,
            String blogUserName,
            String blogPassword) throws BlogOperationException
    {
        GoogleService service = GetGoogleService(blogUserName, blogPassword);

        try {
            service.delete(new URL(blogPostID));
        } catch (Exception exc) {
            throw new BlogOperationException(exc.getMessage(), exc);
        }
        return true;
    }


    /**
     * Lists every blog in the logged-in user's default blogs feed, mapping each entry's link, id
     * and title into a BlogInfo.
     */
    public List GetUsersBlogs(
            String blogUserName,
            String blogPassword
    ) throws BlogOperationException
    {

        GoogleService service = GetGoogleService(blogUserName, blogPassword);
        Feed feed = null;
        try {
            feed = service.getFeed(new URL("http://www.blogger.com/feeds/default/blogs"), Feed.class);
        } catch (Exception exc) {
            // Unlike the other methods, this catch drops the original message and cause.
            throw new BlogOperationException("Failed to retrieve blogs.");
        }
        List entryList = feed.getEntries();
        // Capacity equals the entry count, so the vector does not need to grow.
        Vector blogs = new Vector(entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            Entry entry = (Entry) entryList.get(i);
            BlogInfo curBlog = new BlogInfo();
            curBlog.url = entry.getHtmlLink().getHref();
            // The blog id is the entry's Atom id, not an edit URL like the post ids.
            curBlog.id = entry.getId();
            curBlog.name = entry.getTitle().getPlainText();
            blogs.addElement(curBlog);
        }
        return blogs;
    }


    /**
     * Gets the logged-in user's information.
     * The user's blogs feed is fetched and its first author is used
     * to fill in a UserInfo object.
     *
     * @param blogUserName      the username
     * @param blogPassword      the password
     *
     * @return UserInfo         the resulting object containing blog user information:
     *                              nickname, id, url, email, firstName, lastName
     */
    public UserInfo GetUserInfo(String blogUserName, String blogPassword)
            throws BlogOperationException
    {

        UserInfo ui = new UserInfo();
        GoogleService service = GetGoogleService(blogUserName, blogPassword);
        Feed feed = null;
        Person author = null;

        try {
            feed = service.getFeed(new URL("http://www.blogger.com/feeds/default/blogs"), Feed.class);
        } catch (Exception exc) {
            throw new BlogOperationException(exc.getMessage(), exc);
        }
        // Runs once, with i equal to 0, picking the feed's first author if there is one; otherwise
        // author stays null and all three strings stay empty.
        for (int i = 0; i < 1; i++) {
            if (i < feed.getAuthors().size()) {
                author = feed.getAuthors().get(i);
            }
        }
        String authorUri = "";
        String authorEmail = "";
        String authorName = "";
        if (author != null) {
            // Each null field becomes an empty string, so these UserInfo fields never hold null.
            authorUri = (author.getUri() == null ? "" : author.getUri());
            authorEmail = (author.getEmail() == null ? "" : author.getEmail());
            authorName = (author.getName() == null ? "" : author.getName());
        }
        // Nickname and id are both the login user name, not values taken from the feed.
        ui.nickname = blogUserName;
        ui.id = ui.nickname;
        ui.url = authorUri;
        ui.email = authorEmail;
        ui.firstName = "";
        // The whole author name goes into lastName and firstName stays empty, since the name is
        // never split.
        ui.lastName = authorName;

        return ui;
    }

    /**
     * Not supported for gdata clients (blogger)
     *
     * @throws BlogOperationNotSupportedException always
     */
    public String NewMediaObject(
            String blogID,
            String blogUserName,
            String blogPassword,
            BlogOperations.MediaObjectInfo mediaObjectInfo)
            throws BlogOperationException
    {
        // Thrown before any login, so the credentials are never checked.
        throw new BlogOperationNotSupportedException();
    }

    public List GetCategories(
            String blogID,
            String blogUserName,
            String blogPassword
    ) throws BlogOperationException
    {
        // The category read and write methods throw the same way without contacting the service.
        throw new BlogOperationNotSupportedException();
    }

    public List getPostCategories(
            String postid,
            String username,
            String password
    ) throws BlogOperationException
    {
        throw new BlogOperationNotSupportedException();
    }

    public void setPostCategories(
            String postid,
            String username,
            String password,
            Vector cats
    ) throws BlogOperationException
    {
        throw new BlogOperationNotSupportedException();
    }
}
