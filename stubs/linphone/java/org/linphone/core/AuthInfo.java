// Stand-in for the linphone SDK class org.linphone.core.AuthInfo, written for this project.
package org.linphone.core;

public class AuthInfo {
    final String username;
    // the user the credentials belong to, when it differs from the identity's user
    final String userid;
    final String password;

    AuthInfo(String username, String userid, String password) {
        this.username = username;
        this.userid = userid;
        this.password = password;
    }
}
