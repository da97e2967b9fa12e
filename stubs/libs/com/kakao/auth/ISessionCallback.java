// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
