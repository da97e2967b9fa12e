// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
package com.kakao.util;

public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
