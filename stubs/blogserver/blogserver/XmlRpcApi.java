// Stand-in for the blog hosts (and Google's sign-in) used for development and tests; not part of
// the product. The XML-RPC side: blogger.*, metaWeblog.*, mt.* and LJ.XMLRPC.*.
package blogserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

import org.apache.xmlrpc.*;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.*;

/** Answers XML-RPC calls over the store; the wire format is org.apache.xmlrpc's (no extensions). */
public class XmlRpcApi implements XmlRpcHandler, XmlRpcHandlerMapping {
  private static final Pattern TITLE = Pattern.compile("(?s)^\\s*<title>(.*?)</title>(.*)$");
  private final Store store;
  private final String base;
  private final XmlRpcStreamServer server = new XmlRpcStreamServer() {};

  public XmlRpcApi(Store store, String base) {
    this.store = store;
    this.base = base;
    XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
    config.setEnabledForExtensions(false);
    server.setConfig(config);
    server.setHandlerMapping(this);
    server.setErrorLogger(new XmlRpcErrorLogger() {
      public void log(String msg, Throwable t) {} // faults are answers here, not errors
    });
  }

  /** One call: the request body in, the response body (a result or a fault) out. */
  public byte[] call(byte[] body) throws XmlRpcException {
    final InputStream in = new ByteArrayInputStream(body);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
    config.setEncoding("UTF-8");
    server.execute(config, new ServerStreamConnection() {
      public InputStream newInputStream() { return in; }
      public OutputStream newOutputStream() { return out; }
      public void close() {}
    });
    return out.toByteArray();
  }

  public XmlRpcHandler getHandler(String name) {
    return this;
  }

  public Object execute(XmlRpcRequest req) throws XmlRpcException {
    String m = req.getMethodName();
    Object[] a = new Object[Math.max(5, req.getParameterCount())];
    for (int i = 0; i < req.getParameterCount(); i++) {
      a[i] = req.getParameter(i);
    }
    Object r = null;
    if (m.startsWith("blogger.")) {
      r = blogger(m.substring(8), a);
    } else if (m.startsWith("metaWeblog.")) {
      r = metaWeblog(m.substring(11), a);
    } else if (m.startsWith("mt.")) {
      r = mt(m.substring(3), a);
    } else if (m.startsWith("LJ.XMLRPC.") && a[0] instanceof Map) {
      r = lj(m.substring(10), (Map) a[0]);
    }
    if (r == null) {
      throw new XmlRpcException("No such method: " + m);
    }
    return r;
  }

  private Object blogger(String m, Object[] a) throws XmlRpcException {
    if (m.equals("getUsersBlogs")) {
      Store.Blog b = login(a[1], a[2]);
      return new Object[] {map("url", b.url, "blogid", b.id, "blogName", b.name)};
    } else if (m.equals("getUserInfo")) {
      Store.Blog b = login(a[1], a[2]);
      return map("nickname", b.owner, "userid", b.owner, "url", b.url, "email", b.owner + "@example.com",
          "firstname", b.owner, "lastname", "");
    } else if (m.equals("newPost")) {
      // The appkey in a[0] and the publish flag in a[5] are ignored, so every post is live at
      // once; Blogger API 1 let publish=false keep a post as a draft.
      Store.Post p = store.newPost(blog(a[1], a[2], a[3]), null, null);
      setContent(p, str(a[4]));
      return p.id;
    } else if (m.equals("editPost")) {
      setContent(post(a[1], login(a[2], a[3])), str(a[4]));
      return Boolean.TRUE;
    } else if (m.equals("getPost")) {
      return bloggerStruct(post(a[1], login(a[2], a[3])));
    } else if (m.equals("deletePost")) {
      store.delete(post(a[1], login(a[2], a[3])));
      return Boolean.TRUE;
    } else if (m.equals("getRecentPosts")) {
      return structs(store.recent(blog(a[1], a[2], a[3]), num(a[4])), true);
    }
    return null;
  }

  private Object metaWeblog(String m, Object[] a) throws XmlRpcException {
    if (m.equals("newPost")) {
      Store.Post p = store.newPost(blog(a[0], a[1], a[2]), null, null);
      // Reads only title, description and dateCreated from the struct; its categories array and
      // the publish flag in a[4] are ignored, though metaWeblog defines both.
      setFields(p, (Map) a[3]);
      return p.id;
    } else if (m.equals("editPost")) {
      setFields(post(a[0], login(a[1], a[2])), (Map) a[3]);
      return Boolean.TRUE;
    } else if (m.equals("getPost")) {
      return postStruct(post(a[0], login(a[1], a[2])));
    } else if (m.equals("getRecentPosts")) {
      return structs(store.recent(blog(a[0], a[1], a[2]), num(a[3])), false);
    } else if (m.equals("newMediaObject")) {
      blog(a[0], a[1], a[2]);
      Map s = (Map) a[3];
      String name = str(s.get("name"));
      name = name.substring(name.lastIndexOf('/') + 1);
      String id = store.addMedia(str(s.get("type")), (byte[]) s.get("bits"));
      return map("url", base + "/media/" + id + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
    } else if (m.equals("getCategories")) {
      return categories(blog(a[0], a[1], a[2]), false);
    }
    return null;
  }

  private Object mt(String m, Object[] a) throws XmlRpcException {
    if (m.equals("getCategoryList")) {
      return categories(blog(a[0], a[1], a[2]), true);
    }
    Store.Blog b = login(a[1], a[2]);
    Store.Post p = post(a[0], b);
    if (m.equals("getPostCategories")) {
      Object[] r = new Object[p.categoryIds.size()];
      for (int i = 0; i < r.length; i++) {
        String id = (String) p.categoryIds.get(i);
        r[i] = map("categoryId", id, "categoryName", store.categoryName(b, id), "isPrimary", Boolean.valueOf(i == 0));
      }
      return r;
    } else if (m.equals("setPostCategories")) {
      Object[] cats = (Object[]) a[3];
      List ids = new ArrayList();
      for (int i = 0; i < cats.length; i++) {
        Map c = (Map) cats[i];
        String id = str(c.get("categoryId"));
        if (store.categoryName(b, id) == null) {
          throw new XmlRpcException("No such category: " + id);
        }
        ids.add(Boolean.TRUE.equals(c.get("isPrimary")) ? 0 : ids.size(), id);
      }
      p.categoryIds = ids;
      return Boolean.TRUE;
    }
    return null;
  }

  private Object lj(String m, Map s) throws XmlRpcException {
    // Checks only the plain password field, so LiveJournal's hpassword and challenge-response
    // logins fail here as a wrong password.
    Store.Blog b = login(s.get("username"), s.get("password"));
    if (m.equals("login")) {
      return map("fullname", b.owner, "userid", Integer.valueOf(b.id), "usejournals", new Object[0]);
    } else if (m.equals("postevent")) {
      Date date = null;
      if (s.get("year") != null) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(num(s.get("year")), num(s.get("mon")) - 1, num(s.get("day")), num(s.get("hour")), num(s.get("min")));
        date = c.getTime();
      }
      Store.Post p = store.newPost(b, null, date);
      p.title = str(s.get("subject"));
      p.content = str(s.get("event"));
      // Derives anum from the post id, where LiveJournal assigns it at random.
      return map("itemid", Integer.valueOf(p.id), "anum", Integer.valueOf(Integer.parseInt(p.id) % 256),
          "url", store.link(p));
    } else if (m.equals("editevent")) {
      Store.Post p = post(s.get("itemid"), b);
      if (str(s.get("event")).length() == 0) {
        store.delete(p);
      } else {
        p.title = str(s.get("subject"));
        p.content = str(s.get("event"));
        p.updated = new Date();
      }
      return map("itemid", Integer.valueOf(p.id));
    } else if (m.equals("getevents")) {
      // Serves any selecttype other than one as lastn; LiveJournal's day and syncitems selections
      // are not told apart.
      boolean one = "one".equals(s.get("selecttype"));
      List list = new ArrayList();
      if (one && num(s.get("itemid")) != -1) {
        list.add(post(s.get("itemid"), b));
      } else {
        list = store.recent(b, one ? 1 : s.get("howmany") == null ? 20 : num(s.get("howmany")));
      }
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Object[] r = new Object[list.size()];
      for (int i = 0; i < r.length; i++) {
        Store.Post p = (Store.Post) list.get(i);
        r[i] = map("itemid", Integer.valueOf(p.id), "eventtime", f.format(p.created), "event", p.content,
            "subject", p.title, "url", store.link(p));
      }
      return map("events", r);
    }
    return null;
  }

  private Store.Blog login(Object user, Object password) throws XmlRpcException {
    Store.Blog b = store.login(str(user), str(password));
    if (b == null) {
      throw new XmlRpcException("Wrong username or password.");
    }
    return b;
  }

  /** The account's blog, after checking that blogId names it. */
  private Store.Blog blog(Object blogId, Object user, Object password) throws XmlRpcException {
    Store.Blog b = login(user, password);
    if (!b.id.equals(str(blogId))) {
      throw new XmlRpcException("No such blog: " + str(blogId));
    }
    return b;
  }

  private Store.Post post(Object id, Store.Blog b) throws XmlRpcException {
    Store.Post p = store.post(b, str(id));
    if (p == null) {
      throw new XmlRpcException("No such post: " + str(id));
    }
    return p;
  }

  /** Blogger 1 content: an optional leading "<title>T</title>" is the title. */
  private static void setContent(Store.Post p, String content) {
    Matcher m = TITLE.matcher(content);
    boolean titled = m.matches();
    p.title = titled ? m.group(1) : "";
    p.content = titled ? m.group(2) : content;
    p.updated = new Date();
  }

  private static void setFields(Store.Post p, Map s) {
    if (s.get("title") != null) {
      p.title = str(s.get("title"));
    }
    if (s.get("description") != null) {
      p.content = str(s.get("description"));
    }
    if (s.get("dateCreated") instanceof Date) {
      p.created = (Date) s.get("dateCreated");
    }
    p.updated = new Date();
  }

  private Object[] structs(List posts, boolean blogger) {
    Object[] r = new Object[posts.size()];
    for (int i = 0; i < r.length; i++) {
      Store.Post p = (Store.Post) posts.get(i);
      r[i] = blogger ? bloggerStruct(p) : postStruct(p);
    }
    return r;
  }

  /** The blog's categories as mt.getCategoryList or as metaWeblog.getCategories gives them. */
  private static Object[] categories(Store.Blog b, boolean mt) {
    Object[] r = new Object[b.categories.size()];
    for (int i = 0; i < r.length; i++) {
      String[] c = (String[]) b.categories.get(i);
      String url = b.url + "category/" + c[1].toLowerCase() + "/";
      r[i] = mt ? map("categoryId", c[0], "categoryName", c[1])
          : map("categoryId", c[0], "description", c[1], "htmlUrl", url, "rssUrl", url + "feed/");
    }
    return r;
  }

  private static Map bloggerStruct(Store.Post p) {
    String content = p.title.length() > 0 ? "<title>" + p.title + "</title>" + p.content : p.content;
    return map("postid", p.id, "userid", p.author, "content", content, "dateCreated", p.created);
  }

  private Map postStruct(Store.Post p) {
    return map("postid", p.id, "userid", p.author, "title", p.title, "description", p.content,
        "link", store.link(p), "dateCreated", p.created);
  }

  private static Map map(Object... keysAndValues) {
    Map m = new HashMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      m.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return m;
  }

  private static String str(Object o) {
    return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o == null ? "" : o.toString();
  }

  private static int num(Object o) throws XmlRpcException {
    try {
      return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(str(o).trim());
    } catch (NumberFormatException e) {
      throw new XmlRpcException("Not a number: " + o);
    }
  }
}
