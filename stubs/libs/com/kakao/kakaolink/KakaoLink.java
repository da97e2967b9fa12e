// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
// The message is handed to the KakaoTalk app, when it is installed, as plain text with its link.
package com.kakao.kakaolink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kakao.util.KakaoParameterException;

public class KakaoLink {
    private static final String KAKAO_TALK_PACKAGE = "com.kakao.talk";

    private KakaoLink() {
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        if (context == null) {
            throw new KakaoParameterException("context is null");
        }
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    /** Throws when the message has no text or KakaoTalk is not installed. */
    public void sendMessage(KakaoTalkLinkMessageBuilder builder, Context context) throws KakaoParameterException {
        if (builder.text == null) {
            throw new KakaoParameterException("message has no text");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(KAKAO_TALK_PACKAGE);
        // The image given through addImage is dropped: KakaoTalk receives only the text and the
        // url as a plain share. A Kakao link message from the real SDK shows its image.
        intent.putExtra(Intent.EXTRA_TEXT, builder.url == null ? builder.text : builder.text + " " + builder.url);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new KakaoParameterException("KakaoTalk is not installed");
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
