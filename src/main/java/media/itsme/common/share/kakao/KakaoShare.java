/*
 * Sends a KakaoTalk link message that holds a text web link and a 100 by 100 image. The link is
 * built from the activity's application context and sent from the activity.
 */
package media.itsme.common.share.kakao;

import android.app.Activity;

import com.braletro.tookkit.log.Logger;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;

public class KakaoShare {

    String logTag = "KakaoLinkShare";
    private KakaoTalkLinkMessageBuilder linkBuilder = null;
    private Activity activity;

    public KakaoShare(Activity fromActivity) {
        activity = fromActivity;
    }

    public void sendLink(String text, String url, String image) {

        try {
            KakaoLink kakaolink = KakaoLink.getKakaoLink(activity.getApplicationContext());
            // A fresh builder is made on every send and kept in the field until destroy; a
            // KakaoParameterException is printed and nothing is sent.
            linkBuilder = kakaolink.createKakaoTalkLinkMessageBuilder();
            linkBuilder.addWebLink(text, url);
            linkBuilder.addImage(image, 100, 100);
            kakaolink.sendMessage(linkBuilder, activity);
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * destroy clears the activity reference that sendLink reads, so sendLink must not be called
     * after it.
     */
    public void destroy() {
        Logger.debug(logTag, "destory");
        linkBuilder = null;
        this.activity = null;

    }
}
