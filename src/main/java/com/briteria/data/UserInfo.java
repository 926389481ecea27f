package com.briteria.data;

/**
 * The signed-in user, as the blog server describes them.
 */
public class UserInfo {
  public String nickname;
  public String id;
  public String url;
  public String email;
  public String firstName;
  public String lastName;
}
