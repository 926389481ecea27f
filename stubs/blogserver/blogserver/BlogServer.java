// Stand-in for the blog hosts (and Google's sign-in) used for development and tests; not part of
// the product. A small HTTP/1.1 server that is also the HTTP(S) proxy through which the client
// reaches www.blogger.com, www.google.com and the default endpoints.
package blogserver;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

/**
 * The blog server stand-in: {@link #start(int, String[])} (port 0 picks a free one) or
 * {@code java blogserver.BlogServer PORT name:password ...}. Account i (from 0) owns the blog
 * with id 1000+i. CONNECT tunnels get TLS under a certificate for www.google.com (and
 * www.blogger.com, localhost) made with keytool once per JVM; {@link #getTrustStore()} is a JKS
 * truststore holding it, password {@link #TRUSTSTORE_PASSWORD}.
 */
public class BlogServer {
  public static final String TRUSTSTORE_PASSWORD = "changeit";
  private static File keyDir;
  private static SSLSocketFactory sslFactory;

  private final ServerSocket serverSocket;
  private final String base;
  private final Store store;
  private final XmlRpcApi xmlrpc;
  private final GData gdata;
  private final Set sockets = Collections.synchronizedSet(new HashSet());
  private volatile boolean running = true;

  public static class Request {
    public String method, path, version;
    public Map headers = new HashMap(); // names in lower case
    public byte[] body = new byte[0];

    public String header(String name) {
      return (String) headers.get(name);
    }
  }

  public static class Response {
    public int status;
    public String type;
    public byte[] body;
    public Map headers = new LinkedHashMap();

    public Response(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    public Response(int status, String type, String text) {
      this(status, type + "; charset=UTF-8", text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
  }

  public static BlogServer start(int port, String[] accounts) throws IOException {
    makeKeys();
    return new BlogServer(port, accounts);
  }

  private BlogServer(int port, String[] accounts) throws IOException {
    serverSocket = new ServerSocket(port);
    base = "http://localhost:" + serverSocket.getLocalPort();
    store = new Store(accounts, base);
    xmlrpc = new XmlRpcApi(store, base);
    gdata = new GData(store);
    Thread t = new Thread(new Runnable() {
      public void run() {
        acceptLoop();
      }
    }, "blogserver-accept");
    t.setDaemon(true);
    t.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** Path of the JKS truststore holding the server's certificate; password TRUSTSTORE_PASSWORD. */
  public String getTrustStore() {
    return new File(keyDir, "truststore.jks").getAbsolutePath();
  }

  /**
   * Points this JVM's HTTP and HTTPS proxy at this server and trusts its certificate. Call it
   * before the JVM's first HTTPS connection: the default SSL context reads the truststore once.
   */
  public void useAsProxy() {
    String[] p = properties();
    for (int i = 0; i < p.length; i += 2) {
      System.setProperty(p[i], p[i + 1]);
    }
  }

  /** The JVM flags that do what useAsProxy does. */
  public String getJvmFlags() {
    String[] p = properties();
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < p.length; i += 2) {
      s.append(i == 0 ? "-D" : " -D").append(p[i]).append('=').append(p[i + 1]);
    }
    return s.toString();
  }

  private String[] properties() {
    String port = String.valueOf(getPort());
    return new String[] {"http.proxyHost", "localhost", "http.proxyPort", port, "https.proxyHost", "localhost",
        "https.proxyPort", port, "javax.net.ssl.trustStore", getTrustStore(),
        "javax.net.ssl.trustStorePassword", TRUSTSTORE_PASSWORD};
  }

  public void stop() {
    running = false;
    List open = new ArrayList(sockets);
    open.add(serverSocket);
    for (int i = 0; i < open.size(); i++) {
      close((Closeable) open.get(i));
    }
  }

  private static void close(Closeable c) {
    try {
      c.close();
    } catch (IOException e) {
      // closing anyway
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java blogserver.BlogServer PORT name:password ...");
      System.exit(1);
    }
    BlogServer s = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    System.out.println("Blog server stand-in on " + s.base);
    for (int i = 1; i < args.length; i++) {
      Store.Blog b = s.store.blog(String.valueOf(999 + i));
      System.out.println("  account " + b.owner + ": blog id " + b.id + ", " + b.url);
    }
    System.out.println("Blog pages: " + s.base + "/wp/ /mt/ /drupal/ /plain/ /private/ (any account)");
    System.out.println("XML-RPC: " + s.base + "/xmlrpc");
    System.out.println("Truststore: " + s.getTrustStore() + " (password " + TRUSTSTORE_PASSWORD + ")");
    System.out.println("Start the client with: " + s.getJvmFlags());
    while (true) {
      Thread.sleep(Long.MAX_VALUE);
    }
  }

  /** Once per JVM: a key pair and certificate made with keytool, and a truststore holding it. */
  private static synchronized void makeKeys() throws IOException {
    if (sslFactory != null) {
      return;
    }
    try {
      File dir = Files.createTempDirectory("blogserver").toFile();
      dir.deleteOnExit();
      keytool(dir, "-genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.google.com"
          + " -ext san=dns:www.google.com,dns:www.blogger.com,dns:localhost -keystore server.jks -keypass PW");
      keytool(dir, "-exportcert -alias server -keystore server.jks -file server.cer");
      keytool(dir, "-importcert -noprompt -alias server -file server.cer -keystore truststore.jks");
      String pw = TRUSTSTORE_PASSWORD;
      KeyStore keys = KeyStore.getInstance("JKS");
      InputStream in = new FileInputStream(new File(dir, "server.jks"));
      keys.load(in, pw.toCharArray());
      in.close();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, pw.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      sslFactory = context.getSocketFactory();
      keyDir = dir;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString(), e);
    }
  }

  /** Runs keytool in dir with these arguments (split at spaces, PW is the password). */
  private static void keytool(File dir, String args) throws Exception {
    List cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
    cmd.addAll(Arrays.asList((args + " -storetype JKS -storepass PW").replace("PW", TRUSTSTORE_PASSWORD).split(" ")));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = p.getInputStream().read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    if (p.waitFor() != 0) {
      throw new IOException("keytool failed: " + out);
    }
    String[] files = dir.list();
    for (int i = 0; i < files.length; i++) {
      new File(dir, files[i]).deleteOnExit();
    }
  }

  private void acceptLoop() {
    while (running) {
      try {
        final Socket s = serverSocket.accept();
        sockets.add(s);
        if (!running) { // accept() may still hand out a connection after stop()
          close(s);
          break;
        }
        Thread t = new Thread(new Runnable() {
          public void run() {
            serve(s);
          }
        }, "blogserver-connection");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (running) {
          e.printStackTrace();
        }
      }
    }
  }

  /** Requests on one connection until it closes; after a CONNECT, the same inside TLS. */
  private void serve(Socket raw) {
    Socket s = raw;
    try {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      for (String line; (line = readLine(in)) != null;) {
        String[] parts = line.split(" ");
        if (line.length() == 0 || parts.length < 2) {
          continue;
        }
        Request r = new Request();
        r.method = parts[0];
        String uri = parts[1];
        r.version = parts.length > 2 ? parts[2] : "HTTP/1.0";
        for (String h; (h = readLine(in)) != null && h.length() > 0;) {
          int c = h.indexOf(':');
          if (c > 0) {
            r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
          }
        }
        // Only a Content-Length body is read here; a chunked request body, which an HTTP/1.1
        // server accepts, is not decoded by this stub.
        if (r.header("content-length") != null) {
          r.body = new byte[Integer.parseInt(r.header("content-length"))];
          new DataInputStream(in).readFully(r.body);
        }
        if (r.method.equals("CONNECT")) {
          out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
          out.flush();
          int c = uri.lastIndexOf(':');
          SSLSocket ssl = (SSLSocket) sslFactory.createSocket(s, c > 0 ? uri.substring(0, c) : uri,
              c > 0 ? Integer.parseInt(uri.substring(c + 1)) : 443, true);
          ssl.setUseClientMode(false);
          s = ssl;
          in = new BufferedInputStream(s.getInputStream());
          out = new BufferedOutputStream(s.getOutputStream());
          continue;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) { // absolute, as sent to a proxy
          int slash = uri.indexOf('/', uri.indexOf("//") + 2);
          uri = slash < 0 ? "/" : uri.substring(slash);
        }
        r.path = uri.indexOf('?') < 0 ? uri : uri.substring(0, uri.indexOf('?'));
        if (r.header("x-http-method-override") != null) {
          r.method = r.header("x-http-method-override").toUpperCase();
        }
        Response res;
        try {
          synchronized (store) {
            res = handle(r);
          }
        } catch (Exception e) {
          e.printStackTrace();
          res = new Response(500, "text/plain", e.toString());
        }
        boolean close = "close".equalsIgnoreCase(r.header("connection"))
            || "close".equalsIgnoreCase(r.header("proxy-connection")) || r.version.equals("HTTP/1.0");
        int st = res.status;
        // Status codes other than 200, 201, 401, 403 and 404 get the reason phrase "Error" here,
        // whereas HTTP gives each code its own phrase, such as "Internal Server Error" for 500.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + st + (st == 200 ? " OK" : st == 201 ? " Created"
            : st == 401 ? " Unauthorized" : st == 403 ? " Forbidden" : st == 404 ? " Not Found" : " Error"));
        res.headers.put("Content-Type", res.type);
        res.headers.put("Content-Length", String.valueOf(res.body.length));
        if (close) {
          res.headers.put("Connection", "close");
        }
        for (Iterator it = res.headers.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry) it.next();
          head.append("\r\n").append(e.getKey()).append(": ").append(e.getValue());
        }
        out.write(head.append("\r\n\r\n").toString().getBytes("ISO-8859-1"));
        out.write(res.body);
        out.flush();
        if (close) {
          break;
        }
      }
    } catch (IOException e) {
      // the client went away
    } finally {
      close(s);
      close(raw);
      sockets.remove(raw);
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) >= 0 && b != '\n') {
      if (b != '\r') {
        line.write(b);
      }
    }
    return b < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
  }

  private Response handle(Request r) throws Exception {
    String p = r.path;
    if (p.equals("/accounts/ClientLogin") && r.method.equals("POST")) {
      return gdata.clientLogin(r);
    } else if (p.startsWith("/feeds/")) {
      return gdata.feeds(r);
    } else if (r.method.equals("POST") && String.valueOf(r.header("content-type")).startsWith("text/xml")) {
      return new Response(200, "text/xml", xmlrpc.call(r.body));
    } else if (!r.method.equals("GET")) {
      return notFound();
    } else if (p.startsWith("/media/")) {
      String[] seg = p.split("/");
      Object[] m = seg.length > 2 ? store.media(seg[2]) : null;
      return m == null ? notFound() : new Response(200, (String) m[0], (byte[]) m[1]);
    } else if (p.startsWith("/blogs/")) {
      return blogPage(p.split("/"));
    } else if (p.startsWith("/private")) {
      String auth = r.header("authorization");
      String[] up = auth == null || !auth.startsWith("Basic ") ? new String[0]
          : new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8").split(":", 2);
      if (up.length < 2 || store.login(up[0], up[1]) == null) {
        Response res = new Response(401, "text/html", "<html><body>Sign in first.</body></html>");
        res.headers.put("WWW-Authenticate", "Basic realm=\"blog\"");
        return res;
      } else if (p.equals("/private/rsd.xml")) {
        return rsd("WordPress", "MovableType", "/private/");
      }
      return html("A private blog", editUri("/private/rsd.xml"), "");
    } else if (p.equals("/wp/rsd.php")) {
      return rsd("WordPress", "MetaWeblog", "/wp/");
    } else if (p.equals("/mt/rsd.xml")) {
      return rsd("Movable Type", "MovableType", "/mt/");
    } else if (p.endsWith("/rsd.xml") || p.endsWith("/rsd.php")) {
      return notFound();
    } else if (p.startsWith("/wp/")) {
      return html("A WordPress blog", editUri("rsd.php"), "");
    } else if (p.startsWith("/mt/")) {
      return html("A Movable Type blog", "", "");
    } else if (p.startsWith("/drupal/")) {
      return html("A Drupal blog", "<meta name=\"generator\" content=\"Drupal 5.1\" />", "");
    }
    return html("A blog", "", "");
  }

  /** /blogs/NAME/ lists the posts' titles; /blogs/NAME/ID.html shows a post. */
  private Response blogPage(String[] seg) {
    Store.Blog b = seg.length > 2 ? store.blogOf(seg[2]) : null;
    if (b != null && seg.length > 3) {
      Store.Post post = store.post(b, seg[3].replace(".html", ""));
      return post == null ? notFound() : html(GData.esc(post.title), "", post.content);
    } else if (b == null) {
      return notFound();
    }
    StringBuilder s = new StringBuilder("<ul>");
    List posts = store.recent(b, -1);
    for (int i = 0; i < posts.size(); i++) {
      Store.Post post = (Store.Post) posts.get(i);
      s.append("<li><a href=\"").append(post.id).append(".html\">").append(GData.esc(post.title)).append("</a></li>");
    }
    return html(GData.esc(b.name), "", s.append("</ul>").toString());
  }

  private static String editUri(String href) {
    return "<link rel=\"EditURI\" type=\"application/rsd+xml\" title=\"RSD\" href=\"" + href + "\" />";
  }

  private Response rsd(String engine, String preferred, String home) {
    String[] apis = {"WordPress", "MovableType", "MetaWeblog", "Blogger"};
    StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsd version=\"1.0\"><service>");
    s.append("<engineName>").append(engine).append("</engineName><engineLink>").append(base).append("/</engineLink>");
    s.append("<homePageLink>").append(base).append(home).append("</homePageLink><apis>");
    for (int i = engine.equals("WordPress") ? 0 : 1; i < apis.length; i++) {
      s.append("<api name=\"").append(apis[i]).append("\" blogID=\"\" preferred=\"")
          .append(apis[i].equals(preferred)).append("\" apiLink=\"").append(base).append("/xmlrpc\"/>");
    }
    return new Response(200, "text/xml", s.append("</apis></service></rsd>\n").toString());
  }

  private static Response html(String title, String head, String body) {
    return new Response(200, "text/html", "<html><head><title>" + title + "</title>" + head
        + "</head><body><h1>" + title + "</h1>" + body + "</body></html>");
  }

  private static Response notFound() {
    return new Response(404, "text/html", "<html><body>Not found</body></html>");
  }
}
