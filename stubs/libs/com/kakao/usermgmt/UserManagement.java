// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
package com.kakao.usermgmt;

import com.kakao.usermgmt.callback.LogoutResponseCallback;

public final class UserManagement {
    private UserManagement() {
    }

    /** No one is signed in, so logout completes at once. */
    public static void requestLogout(LogoutResponseCallback callback) {
        callback.onCompleteLogout();
    }
}
