package com.fenvabex.sociallogin.bean;

/**
 * A login reply to the game: the user on success, the reason on failure.
 */
public class BaseData extends com.fenvabex.applink.BaseData<UserInfo> {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
