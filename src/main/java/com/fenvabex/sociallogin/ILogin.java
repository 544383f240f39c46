/*
 * Common contract for social login providers: begin a login, or log out.
 */
package com.fenvabex.sociallogin;

interface ILogin {
    void startLogin();
    void logout();
}
