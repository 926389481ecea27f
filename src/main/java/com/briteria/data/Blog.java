package com.briteria.data;

/**
 * A configured blog: where it is, how to reach its API and who signs in. Kept across restarts
 * with java.beans.XMLEncoder, so it is a plain bean.
 */
public class Blog {
  private String name;
  private String url;
  private String blogId;
  private int platform;
  private String endpoint;
  private String username;
  private String password;
  /** null: the Timezone preference applies. */
  private String timeZone;

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getUrl() { return url; }
  public void setUrl(String url) { this.url = url; }
  public String getBlogId() { return blogId; }
  public void setBlogId(String blogId) { this.blogId = blogId; }
  public int getPlatform() { return platform; }
  public void setPlatform(int platform) { this.platform = platform; }
  public String getEndpoint() { return endpoint; }
  public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }
  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }
  public String getTimeZone() { return timeZone; }
  public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

  public String toString() {
    return name;
  }
}
