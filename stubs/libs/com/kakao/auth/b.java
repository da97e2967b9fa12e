// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
// Kept under the obfuscated name the app uses: the SDK's IApplicationConfig.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;

public interface b {
    /** getTopActivity */
    Activity a();

    /** getApplicationContext */
    Context b();
}
