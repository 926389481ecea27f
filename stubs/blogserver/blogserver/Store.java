// Stand-in for the blog hosts (and Google's sign-in) used for development and tests; not part of
// the product. The in-memory data that every protocol of the stand-in shares.
package blogserver;

import java.util.*;

/**
 * Accounts (name, password), each owning one blog (ids "1000", "1001", ... in account order),
 * posts (numeric ids, unique across blogs), categories per blog and uploaded media.
 * Callers synchronize on the store.
 */
public class Store {
  public static class Blog {
    public String id, owner, password, name, url;
    public Date created = new Date();
    public List categories = new ArrayList(); // String[] {id, name}
  }

  public static class Post {
    public String id, blogId, title = "", content = "", author = "";
    public Date created = new Date(), updated = new Date();
    public List categoryIds = new ArrayList(); // the first one is the primary one
  }

  private final Map blogsByOwner = new LinkedHashMap();
  private final Map blogsById = new LinkedHashMap();
  private final Map posts = new LinkedHashMap();
  private final Map media = new HashMap();
  private int nextPostId = 5000;
  private int nextMediaId = 1;

  /** @param accounts "name:password" each; base is e.g. "http://localhost:8080" */
  public Store(String[] accounts, String base) {
    String[] cats = {"General", "News", "Travel"};
    for (int i = 0; i < accounts.length; i++) {
      int c = accounts[i].indexOf(':');
      Blog b = new Blog();
      b.id = String.valueOf(1000 + i);
      b.owner = accounts[i].substring(0, c);
      b.password = accounts[i].substring(c + 1);
      b.name = b.owner + "'s blog";
      b.url = base + "/blogs/" + b.owner + "/";
      for (int j = 0; j < cats.length; j++) {
        b.categories.add(new String[] {String.valueOf(j + 1), cats[j]});
      }
      blogsByOwner.put(b.owner, b);
      blogsById.put(b.id, b);
    }
  }

  /** The account's blog, or null for an unknown user or a wrong password. */
  public Blog login(String user, String password) {
    Blog b = (Blog) blogsByOwner.get(user);
    return b != null && b.password.equals(password) ? b : null;
  }

  public Blog blogOf(String owner) {
    return (Blog) blogsByOwner.get(owner);
  }

  public Blog blog(String id) {
    return (Blog) blogsById.get(id);
  }

  /** The post of blog b with this id (or a URL ending in it), or null. */
  public Post post(Blog b, String id) {
    if (id == null) {
      return null;
    }
    id = id.substring(id.lastIndexOf('/') + 1);
    Post p = (Post) posts.get(id);
    return p != null && p.blogId.equals(b.id) ? p : null;
  }

  public Post newPost(Blog b, String author, Date created) {
    Post p = new Post();
    p.id = String.valueOf(nextPostId++);
    p.blogId = b.id;
    p.author = author == null ? b.owner : author;
    if (created != null) {
      p.created = created;
    }
    posts.put(p.id, p);
    return p;
  }

  public void delete(Post p) {
    posts.remove(p.id);
  }

  /** Up to n (all if n < 0) posts of blog b, the last made first. */
  public List recent(Blog b, int n) {
    List list = new ArrayList();
    for (Iterator it = posts.values().iterator(); it.hasNext();) {
      Post p = (Post) it.next();
      if (p.blogId.equals(b.id)) {
        list.add(0, p);
      }
    }
    return n >= 0 && list.size() > n ? list.subList(0, n) : list;
  }

  public String link(Post p) {
    return blog(p.blogId).url + p.id + ".html";
  }

  public String categoryName(Blog b, String id) {
    for (int i = 0; i < b.categories.size(); i++) {
      String[] c = (String[]) b.categories.get(i);
      if (c[0].equals(id)) {
        return c[1];
      }
    }
    return null;
  }

  public String addMedia(String type, byte[] bits) {
    String id = String.valueOf(nextMediaId++);
    media.put(id, new Object[] {type.length() == 0 ? "application/octet-stream" : type, bits});
    return id;
  }

  /** {content type, bytes} of an uploaded file, or null. */
  public Object[] media(String id) {
    return (Object[]) media.get(id);
  }
}
