/*
 * Every variant delegates to getFullUrl, which prefixes non-URL names with the current image base.
 * The result therefore depends on whether ApiUrlManager has loaded: before it does, the
 * Consts-based fallback base is used. getSizedUrl adds a width query parameter, and toUri parses
 * the result.
 */
package media.itsme.common.api;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Turns the file names the server sends (portraits, covers, gift icons, zips) into absolute URLs
 * under the file base from ApiUrlManager. Names that already are URLs stay as they are; empty
 * names give "" (or a null Uri).
 */
public class ImageUrls {
    /**
     * The width constants differ only by name; all head and avatar variants equal 160.
     */
    public static final int SIZE_MEDIUM = 320;
    public static final int AVATAR_SIZE = 160;
    public static final int HEAD_IMAGE_WIDTH = 160;
    public static final int DEFAULT_HEAD_WIDTH = HEAD_IMAGE_WIDTH;
    public static final int headImageWidth = HEAD_IMAGE_WIDTH;
    public static final int headWidth = HEAD_IMAGE_WIDTH;

    public static String getFullUrl(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Any name beginning with "http", including https URLs, is returned unchanged without the
        // base.
        if (name.startsWith("http")) {
            return name;
        }
        return ApiUrlManager.getInstance().getImageBase() + name;
    }

    /** The full URL asking for an image scaled to the given width. */
    public static String getSizedUrl(String name, int width) {
        String url = getFullUrl(name);
        // The parameter is joined with "&" when the URL already has a query: "a.jpg" at width 160
        // gives base + "a.jpg?w=160", while "a.jpg?v=2" gives "a.jpg?v=2&w=160"; an empty name
        // stays "" with no parameter.
        return url.length() == 0 ? url : url + (url.indexOf('?') > 0 ? "&" : "?") + "w=" + width;
    }

    public static Uri toUri(String name) {
        String url = getFullUrl(name);
        // Returns null rather than parsing an empty string.
        return url.length() == 0 ? null : Uri.parse(url);
    }

    public static String getPortraitUrl(String name) {
        return getFullUrl(name);
    }

    public static String getImageUrl(String name) {
        return getFullUrl(name);
    }

    public static String getAvatarUrl(String name) {
        return getFullUrl(name);
    }

    public static String fullUrl(String name) {
        return getFullUrl(name);
    }

    public static String getUrl(String name) {
        return getFullUrl(name);
    }

    public static String getZipUrl(String name) {
        return getFullUrl(name);
    }

    public static String getGiftZipUrl(String name) {
        return getFullUrl(name);
    }

    public static String getResizedPortraitUrl(String name, int size) {
        return getSizedUrl(name, size);
    }

    public static String getUrl(String name, int size) {
        return getSizedUrl(name, size);
    }

    public static String sizedUrl(String name, int size) {
        return getSizedUrl(name, size);
    }

    public static Uri getImageUri(String name) {
        return toUri(name);
    }

    public static Uri getPortraitUri(String name) {
        return toUri(name);
    }
}
