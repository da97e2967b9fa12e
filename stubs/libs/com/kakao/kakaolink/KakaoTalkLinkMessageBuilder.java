// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
package com.kakao.kakaolink;

import android.text.TextUtils;

import com.kakao.util.KakaoParameterException;

public class KakaoTalkLinkMessageBuilder {
    String text;
    String url;
    String imageUrl;

    KakaoTalkLinkMessageBuilder() {
    }

    /** The text, shown as a link to url. */
    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
        if (TextUtils.isEmpty(text)) {
            throw new KakaoParameterException("text is empty");
        }
        this.text = text;
        this.url = url;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
        if (TextUtils.isEmpty(src) || width <= 0 || height <= 0) {
            throw new KakaoParameterException("invalid image");
        }
        this.imageUrl = src;
        return this;
    }
}
