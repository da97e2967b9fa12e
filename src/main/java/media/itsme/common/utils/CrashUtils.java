/*
 * Sets up Fabric with Crashlytics and Twitter, then feeds Crashlytics the user identity, custom
 * keys and breadcrumb log lines. All calls except init do nothing when BuildConfig.isDebug is
 * true.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.braletro.tookkit.log.Logger;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import media.itsme.common.config.BuildConfig;

public class CrashUtils {

	/**
	 * Key names meant for setCustomKey.
	 */
	public static String publicChatKey = "PUBLIC_CHAT";
	public static String recyclerViewKey = "RECYCLERVIEW";

	public static void init(Context context) {
		TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		// init must run before the other methods, because they reach Crashlytics through its
		// shared instance.
		Fabric.with(context, new Crashlytics(), new Twitter(authConfig));
		log("CrashUtils init");
	}

	public static void setUserName(String name) {
		if (!BuildConfig.isDebug) {
			Crashlytics.getInstance().setUserName(name);
		}
	}

	public static void setUserId(long userId) {
		if (!BuildConfig.isDebug) {
			Crashlytics.getInstance().setUserIdentifier("" + userId);
		}
	}

	public static void setCustomKey(String key, String string) {
		if (!BuildConfig.isDebug) {
			Crashlytics.setString(key, string);
		}
	}

	/**
	 * exp is a String.format pattern applied to args; a bad pattern or mismatched args is caught
	 * and logged locally, so callers never see the exception.
	 */
	public static void log(String exp, Object... args) {
		if (!BuildConfig.isDebug) {
			try {
				String log = String.format(exp, args);
				Crashlytics.log(log);
			} catch (Exception e) {
				Logger.printError("CrashUtils", "fmt exception", e);
			}

		}
	}

	public static void testCrash() {
		if (!BuildConfig.isDebug) {
			// new Handler() binds to the calling thread's Looper, so testCrash must be called from
			// a thread that has one, such as the main thread; the crash fires 1000 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Crashlytics.getInstance().crash();
				}
			}, 1000);
		}
	}
}
