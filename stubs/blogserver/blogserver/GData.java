// Stand-in for the blog hosts (and Google's sign-in) used for development and tests; not part of
// the product. Google's ClientLogin and Blogger's GData (Atom) feeds.
package blogserver;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/** ClientLogin hands out tokens for the accounts; the feeds take them as "GoogleLogin auth=". */
public class GData {
  private static final String ATOM = "application/atom+xml";
  private final Store store;
  private final Map tokens = new HashMap(); // token -> account name
  private final SecureRandom random = new SecureRandom();

  public GData(Store store) {
    this.store = store;
  }

  /** POST /accounts/ClientLogin with the form fields Email and Passwd. */
  public BlogServer.Response clientLogin(BlogServer.Request r) throws Exception {
    Map form = new HashMap();
    String[] pairs = new String(r.body, "UTF-8").split("&");
    for (int i = 0; i < pairs.length; i++) {
      String[] kv = pairs[i].split("=", 2);
      form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
    }
    String email = String.valueOf(form.get("Email")), password = String.valueOf(form.get("Passwd"));
    Store.Blog b = store.login(email, password);
    if (b == null && email.indexOf('@') > 0) {
      b = store.login(email.substring(0, email.indexOf('@')), password);
    }
    if (b == null) {
      return new BlogServer.Response(403, "text/plain", "Error=BadAuthentication\n");
    }
    // SID, LSID and Auth all carry this one token, where Google's ClientLogin gave three different
    // values; the service and accountType fields that Google required are never read here.
    String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    tokens.put(token, b.owner);
    return new BlogServer.Response(200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
  }

  /** Everything under /feeds/: the user's blogs, a blog's posts, a post at its edit URL. */
  public BlogServer.Response feeds(BlogServer.Request r) throws Exception {
    String auth = r.header("authorization");
    String owner = auth == null || !auth.startsWith("GoogleLogin auth=") ? null
        : (String) tokens.get(auth.substring(17).trim());
    if (owner == null) {
      return new BlogServer.Response(401, "text/plain", "Token invalid");
    }
    Store.Blog me = store.blogOf(owner);
    String[] seg = r.path.substring(1).split("/");
    String m = r.method;
    if (seg.length == 3 && seg[1].equals("default") && seg[2].equals("blogs") && m.equals("GET")) {
      StringBuilder s = feed("user-" + esc(me.owner) + ".blogs", me.owner + "'s Blogs", me.url, "default/blogs", me);
      s.append("<entry><id>").append(me.id).append("</id>").append(dates(me.created, me.created));
      s.append(title(me.name)).append(link("alternate", "text/html", me.url));
      s.append(author(me.owner, me.owner + "@example.com")).append("</entry>");
      return atom(200, s.append("</feed>"));
    } else if (seg.length < 4 || seg.length > 5 || !seg[2].equals("posts") || !seg[3].equals("full")) {
      return new BlogServer.Response(404, "text/plain", "Not found");
    } else if (!me.id.equals(seg[1])) {
      return new BlogServer.Response(store.blog(seg[1]) == null ? 404 : 403, "text/plain", "Not your blog");
    } else if (seg.length == 4 && m.equals("GET")) {
      StringBuilder s = feed("blog-" + me.id, me.name, me.url, me.id + "/posts/full", me);
      // Gives all of the blog's posts, newest first, and ignores query parameters such as
      // max-results and start-index, unlike Blogger, which paged this feed.
      List posts = store.recent(me, -1);
      for (int i = 0; i < posts.size(); i++) {
        entry(s, (Store.Post) posts.get(i), false);
      }
      return atom(200, s.append("</feed>"));
    } else if (seg.length == 4 && m.equals("POST")) {
      Element e = parse(r);
      Element author = child(e, "author"), name = author == null ? null : child(author, "name");
      Store.Post p = store.newPost(me, name == null ? null : name.getText(), null);
      // Takes only title and content from the entry; atom:category labels and an app:draft control
      // are dropped, though Blogger kept both.
      read(e, p);
      BlogServer.Response res = atom(201, entry(new StringBuilder(), p, true));
      res.headers.put("Location", editUrl(p));
      return res;
    }
    Store.Post p = seg.length == 5 ? store.post(me, seg[4]) : null;
    if (p == null) {
      return new BlogServer.Response(404, "text/plain", "No such post");
    } else if (m.equals("PUT")) {
      read(parse(r), p);
    } else if (m.equals("DELETE")) {
      store.delete(p);
      return new BlogServer.Response(200, "text/plain", "");
    } else if (!m.equals("GET")) {
      return new BlogServer.Response(400, "text/plain", "Unsupported method");
    }
    return atom(200, entry(new StringBuilder(), p, true));
  }

  private static BlogServer.Response atom(int status, StringBuilder xml) {
    return new BlogServer.Response(status, ATOM, "<?xml version='1.0' encoding='UTF-8'?>" + xml);
  }

  private static StringBuilder feed(String id, String title, String alternate, String self, Store.Blog b) {
    String url = "http://www.blogger.com/feeds/" + self;
    StringBuilder s = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom'><id>tag:blogger.com,1999:");
    s.append(id).append("</id><updated>").append(date(new Date())).append("</updated>").append(title(title));
    s.append(link("alternate", "text/html", alternate)).append(link("self", ATOM, url));
    return s.append(author(b.owner, b.owner + "@example.com"));
  }

  private StringBuilder entry(StringBuilder s, Store.Post p, boolean alone) {
    s.append(alone ? "<entry xmlns='http://www.w3.org/2005/Atom'>" : "<entry>");
    s.append("<id>tag:blogger.com,1999:blog-").append(p.blogId).append(".post-").append(p.id).append("</id>");
    s.append(dates(p.created, p.updated)).append(title(p.title));
    s.append("<content type='html'>").append(esc(p.content)).append("</content>");
    s.append(link("alternate", "text/html", store.link(p))).append(link("edit", ATOM, editUrl(p)));
    s.append(author(p.author, null));
    return s.append("</entry>");
  }

  private static String editUrl(Store.Post p) {
    return "http://www.blogger.com/feeds/" + p.blogId + "/posts/full/" + p.id;
  }

  private static String title(String title) {
    return "<title type='text'>" + esc(title) + "</title>";
  }

  private static String link(String rel, String type, String href) {
    return "<link rel='" + rel + "' type='" + type + "' href='" + esc(href) + "'/>";
  }

  private static String dates(Date published, Date updated) {
    return "<published>" + date(published) + "</published><updated>" + date(updated) + "</updated>";
  }

  private static String author(String name, String email) {
    return "<author><name>" + esc(name) + "</name>" + (email == null ? "" : "<email>" + esc(email) + "</email>")
        + "</author>";
  }

  private static String date(Date d) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(d);
  }

  private static Element parse(BlogServer.Request r) throws Exception {
    return new SAXReader().read(new ByteArrayInputStream(r.body)).getRootElement();
  }

  /** Title and content of an Atom entry into the post (text and html as text, xhtml as markup). */
  private static void read(Element e, Store.Post p) {
    Element title = child(e, "title"), content = child(e, "content");
    if (title != null) {
      p.title = title.getText();
    }
    if (content != null && "xhtml".equals(content.attributeValue("type"))) {
      Element div = child(content, "div");
      StringBuilder s = new StringBuilder();
      for (Iterator it = (div == null ? content : div).content().iterator(); it.hasNext();) {
        s.append(((Node) it.next()).asXML());
      }
      p.content = s.toString();
    } else if (content != null) {
      p.content = content.getText();
    }
    p.updated = new Date();
  }

  /** The child element with this local name, whatever its namespace. */
  private static Element child(Element e, String name) {
    for (Iterator it = e.elements().iterator(); it.hasNext();) {
      Element c = (Element) it.next();
      if (c.getName().equals(name)) {
        return c;
      }
    }
    return null;
  }

  static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        .replace("'", "&#39;");
  }
}
