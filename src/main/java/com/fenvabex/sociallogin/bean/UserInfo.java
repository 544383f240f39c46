/*
 * Bean holding the token, user id and user name, with getters and setters so a JSON mapper such as
 * JacksonUtils can read and write these three properties by those names.
 */
package com.fenvabex.sociallogin.bean;

/**
 * The signed-in user the game gets.
 */
public class UserInfo {
    private String token;
    private String userId;
    private String userName;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
