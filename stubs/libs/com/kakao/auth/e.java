// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
// Kept under the obfuscated name the app's KakaoLoginConfig extends: the SDK's KakaoAdapter.
package com.kakao.auth;

public abstract class e {
    /** The session config (getSessionConfig). */
    public abstract d b();

    /** The application config (getApplicationConfig). */
    public abstract b a();
}
