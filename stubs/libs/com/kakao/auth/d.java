// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
// Kept under the obfuscated name the app uses: the SDK's ISessionConfig.
package com.kakao.auth;

public interface d {
    /** getAuthTypes */
    AuthType[] a();

    /** isUsingWebviewTimer */
    boolean b();

    /** isSecureMode */
    boolean c();

    /** getApprovalType */
    ApprovalType d();

    /** isSaveFormData */
    boolean e();
}
