/*
 * Plain bean that carries one post between the UI and the protocol classes; any field may be null,
 * and each API fills only what its reply carries (BloggerAPI, for instance, sets no link).
 */
package com.briteria.data;

import java.util.Date;

/**
 * A post as sent to and read from a blog.
 */
public class BlogPost {
  /**
   * The server's id for the post; LiveJournalAPI parses it as an integer itemid.
   */
  private String postId;
  private String title;
  private String content;
  /**
   * Filled from the reply's userid member by BloggerAPI and MetaweblogAPI.
   */
  private String author;
  private String link;
  /**
   * When null, LiveJournalAPI posts with the current time and MetaweblogAPI leaves the date out of
   * the struct.
   */
  private Date dateCreated;

  public String getPostId() { return postId; }
  public void setPostId(String postId) { this.postId = postId; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public String getContent() { return content; }
  public void setContent(String content) { this.content = content; }
  public String getAuthor() { return author; }
  public void setAuthor(String author) { this.author = author; }
  public String getLink() { return link; }
  public void setLink(String link) { this.link = link; }
  public Date getDateCreated() { return dateCreated; }
  public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
}
