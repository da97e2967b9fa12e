/*
 * Lazily created singleton whose parseEmoji returns the chat text unchanged, wrapped in a
 * SpannableString for views that expect a Spannable.
 */
package media.itsme.common.im.emoji;

import android.app.Application;
import android.text.SpannableString;

/**
 * Chat text with its emoji. Emoji arrive as Unicode characters, which the system font draws, and
 * the app ships no emoji images, so no span is needed: the text is returned as a SpannableString.
 */
public class EmojiManager {

    private static EmojiManager instance;

    /**
     * Synchronized, so callers on different threads that arrive first together still share one
     * instance.
     */
    public static synchronized EmojiManager getInstance() {
        if (instance == null) {
            instance = new EmojiManager();
        }
        return instance;
    }

    public SpannableString parseEmoji(Application application, String text) {
        return new SpannableString(text);
    }
}
