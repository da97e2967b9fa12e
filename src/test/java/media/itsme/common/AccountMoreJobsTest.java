/*
 * Exercises more account flows the same way: third-party login buttons, a password reset, logging
 * out, linking and unlinking accounts, the terms and help pages, and feedback. The helpers here
 * build on AppHost. backOut closes a third-party sign-in screen so that AppHost.settle hands its
 * result back to the screen that started it. list finds a screen's RecyclerView, and page reads
 * the HTML a WebViewActivity was told to load straight from the server. Tests marked with the ru
 * qualifier run under a Russian locale; they are the ones that reach the VK entries.
 */
package media.itsme.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.login.LoginActivity;
import media.itsme.common.activity.setting.UserSettingActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.platformauth.PlatformTokenHandler;

/** More account jobs, each from the launcher against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class AccountMoreJobsTest {
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    private static String email(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /**
     * Always begins with a fresh launch, then returns the screen the sign-up ends on, normally
     * MainActivity.
     */
    private Activity signUp(String email, String password) {
        host.launch();
        return host.signUp("Tess", email, password);
    }

    /**
     * Expects the login screen on top; returns whatever screen is shown after the submit.
     */
    private Activity logInByEmail(String email, String password) {
        host.click(R.id.btn_email);
        host.type(R.id.email_edit, email);
        host.type(R.id.password_edit, password);
        return host.click(R.id.ripple_layout_btn);
    }

    /** The "me" tab (closing the portrait hint shown once after sign-up), then Settings. */
    private Activity settings() {
        // The first click on the me tab may leave another screen on top (the hint shown once after
        // sign-up); the back button closes it before Settings is opened.
        if (!(host.click(R.id.me_tab) instanceof MainActivity)) host.click(R.id.btn_back);
        return host.click(R.id.btn_no_disturb);
    }

    /** The user backs out of a sign-in screen (its dialog, then the screen); its result goes back to the screen that asked. */
    private Activity backOut() {
        // Taken before anything is closed, so the isFinishing check below is about this same
        // screen even after the top has moved.
        Activity signIn = host.top();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("sign-in screen " + signIn.getClass().getName() + ", its dialog " + (d == null ? null : d.getClass().getName()));
        // Only a dialog that is still showing is cancelled; cancelling it may already finish the
        // screen, which the isFinishing check allows for.
        if (d != null && d.isShowing()) d.cancel();
        host.settle(4);
        if (!signIn.isFinishing()) signIn.onBackPressed();
        // Twelve steps run 3 s of looper time, during which settle delivers the finished screen's
        // result to its recorded caller; the new top is returned.
        return host.settle(12);
    }

    private View popupView(int id) {
        // Uses the newest PopupWindow the application has shown, so it must follow the click that
        // opened the menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    /** The page the WebView screen loads, fetched from the stand-in. */
    private static String page(Activity web) throws Exception {
        assertTrue(web instanceof WebViewActivity);
        // The address comes from the shadow's record of the last loadUrl and is then fetched over
        // HTTP.
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static RecyclerView list(Activity screen) {
        // A breadth-first search from the decor view; the first RecyclerView met, the one nearest
        // the root, is returned, so the screen must hold one.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>();
        views.add(screen.getWindow().getDecorView());
        while (!(views.peek() instanceof RecyclerView)) {
            View v = views.poll();
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return (RecyclerView) views.peek();
    }

    private Activity rowClick(Activity screen, int row) {
        // The row index is a child position of the RecyclerView, counted among the rows laid out,
        // not an adapter position.
        list(screen).getChildAt(row).performClick();
        return host.settle();
    }

    @Test
    public void facebookLoginOpensItsScreenAndACancelStaysOnLogin() {
        host.launch();
        Activity fb = host.click(R.id.btn_facebook);
        assertEquals("com.facebook.FacebookActivity", fb.getClass().getName());
        assertTrue(backOut() instanceof LoginActivity);
        // The cancel comes back to LoginActivity as a result and shows as exactly this toast.
        assertEquals("Login failed,error: CANCEL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "ru")
    public void vkLoginFromMoreOpensItsScreenAndACancelStaysOnLogin() {
        host.launch();
        host.click(R.id.btn_more);
        // The More button opens a PopupWindow, and its VK entry is reached through popupView.
        popupView(R.id.tv_login_vk).performClick();
        assertEquals("com.vk.sdk.VKServiceActivity", host.settle().getClass().getName());
        assertTrue(backOut() instanceof LoginActivity);
        assertEquals("Login failed,error: CANCEL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterAndKakaoNeverSignInAndTheAppStaysOnLogin() {
        host.launch();
        // The Twitter button leaves LoginActivity on top; the Kakao entry from the More menu ends
        // with a failure toast.
        assertTrue(host.click(R.id.btn_twitter) instanceof LoginActivity);
        host.click(R.id.btn_more);
        popupView(R.id.tv_login_kakao).performClick();
        assertTrue(host.settle() instanceof LoginActivity);
        assertEquals("Login failed...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordResetsItWithTheMailedCode() {
        String email = email("rae");
        signUp(email, "secret1");
        ApiToken.getInstance().logout();
        host.launch();
        host.click(R.id.btn_email);
        host.click(R.id.btn_forgetpass);
        host.type(R.id.email_edit, email);
        Activity reset = host.click(R.id.ripple_layout_btn);
        // Types a code sure to differ from the mailed one: if the mail holds 000000 it types
        // 111111, otherwise 000000.
        host.type(R.id.edit_verification_code, "000000".equals(AppHost.mailedCode(email)) ? "111111" : "000000");
        host.type(R.id.edit_new_pass, "better2");
        host.type(R.id.edit_confirm_pass, "better2");
        reset.findViewById(R.id.ripple_layout_btn).performClick();
        // Two seconds of looper time, while the hint still shows code_not_match.
        host.settle(8);
        assertEquals(reset.getString(R.string.code_not_match), ((TextView) reset.findViewById(R.id.ripple_hint_text)).getText().toString());

        host.settle();
        // With the new password already typed, the right code completes the reset, and the app
        // moves on to the email login screen.
        host.type(R.id.edit_verification_code, AppHost.mailedCode(email));
        Activity byEmail = host.click(R.id.ripple_layout_btn);
        assertEquals(reset.getString(R.string.reset_pass_success), ShadowToast.getTextOfLatestToast());
        host.type(R.id.email_edit, email);
        // The old password must now fail and the new one must log in.
        host.type(R.id.password_edit, "secret1");
        byEmail.findViewById(R.id.ripple_layout_btn).performClick();
        host.settle(8);
        assertEquals(byEmail.getString(R.string.pass_input_incorrect), ((TextView) byEmail.findViewById(R.id.ripple_hint_text)).getText().toString());
        host.settle();
        host.type(R.id.password_edit, "better2");
        assertTrue(host.click(R.id.ripple_layout_btn) instanceof MainActivity);
    }

    @Test
    public void logOutShowsLoginAndSoDoesTheNextStart() {
        signUp(email("lou"), "secret1");
        assertTrue(settings() instanceof UserSettingActivity);
        assertTrue(host.click(R.id.log_out) instanceof LoginActivity);
        // Re-initialising ApiClient re-reads the stored session like a new process; after logout
        // there is none, so a new AppHost launch shows login again.
        media.itsme.common.api.ApiClient.init(RuntimeEnvironment.getApplication());
        assertTrue(new AppHost().launch() instanceof LoginActivity);
    }

    @Test
    public void linkAnotherEmailLogInByItThenLinkFacebookAndTwitter() throws Exception {
        signUp(email("lin"), "secret1");
        settings();
        Activity accounts = host.click(R.id.account);
        rowClick(accounts, 0);                                     // the email row is linked: unlink it
        // The dialog's disconnect button unlinks; row 0 then shows the str_connection text instead
        // of an address.
        ShadowDialog.getLatestDialog().findViewById(R.id.disconnect).performClick();
        host.settle();
        assertEquals(accounts.getString(R.string.str_connection), ((TextView) list(accounts).getChildAt(0).findViewById(R.id.account_state)).getText().toString());

        String other = email("ned");
        // A click on the unlinked row opens the bind dialog, filled with a new address and
        // password through its text views.
        rowClick(accounts, 0);
        Dialog bind = ShadowDialog.getLatestDialog();
        ((TextView) bind.findViewById(R.id.email)).setText(other);
        ((TextView) bind.findViewById(R.id.passwd)).setText("linked3");
        bind.findViewById(R.id.add).performClick();
        host.settle();
        // Row 0 now names the newly linked address.
        assertEquals(other, ((TextView) list(accounts).getChildAt(0).findViewById(R.id.account_state)).getText().toString());

        Activity fb = rowClick(accounts, 1);                       // Facebook: its own sign-in screen
        assertEquals("com.facebook.FacebookActivity", fb.getClass().getName());
        // Calls the handler's Facebook callback directly with a token and id built from the
        // address; backOut then closes FacebookActivity so its result reaches the accounts screen.
        new PlatformTokenHandler(null).onFacebookToken("fb-token-" + other, "fb-" + other);  // the sign-in service returns
        backOut();
        assertEquals("fb-" + other, ((TextView) list(accounts).getChildAt(1).findViewById(R.id.account_state)).getText().toString());
        assertTrue(rowClick(accounts, 2) == accounts);            // Twitter: the stand-in never signs in
        // A sign-in by that Facebook token is that user; a token nobody linked makes a new user.
        assertEquals(ApiToken.getUid(), AppHost.call("user/login", "platform", "facebook", "access_token", "fb-token-" + other).get("uid").getAsInt());
        assertEquals(1, AppHost.call("user/login", "platform", "facebook", "access_token", "fb-token-new-" + other).get("isfirstlogin").getAsInt());

        // Closing the accounts screen leaves Settings on top, where log_out is clicked.
        accounts.finish();
        host.settle();
        host.click(R.id.log_out);
        assertTrue(logInByEmail(other, "linked3") instanceof MainActivity);
    }

    @Test
    @Config(qualifiers = "ru")
    public void theVkRowLinksThroughVk() {
        signUp(email("vik"), "secret1");
        settings();
        Activity accounts = host.click(R.id.account);
        // Under the ru qualifier row 3 is the one whose click opens VKServiceActivity.
        assertEquals("com.vk.sdk.VKServiceActivity", rowClick(accounts, 3).getClass().getName());
    }

    @Test
    public void termsOpenFromLoginSignUpAndEmailLogin() throws Exception {
        host.launch();
        // The terms link is checked from three screens in turn; finishing the WebView screen each
        // time brings back the screen before it.
        assertTrue(page(host.click(R.id.txt_terms)).contains("Terms of service"));
        host.top().finish();
        host.click(R.id.btn_email);
        assertTrue(page(host.click(R.id.txt_terms)).contains("Terms of service"));
        host.top().finish();
        host.click(R.id.btn_login);
        assertTrue(page(host.click(R.id.txt_terms)).contains("Terms of service"));
    }

    @Test
    public void aboutFaqAndDailyQuestionsOpenTheirPages() throws Exception {
        signUp(email("abe"), "secret1");
        settings();
        host.click(R.id.about_us);
        // Each row pairs a view id name with text its page must contain; getIdentifier turns the
        // name into the id at run time, and the name also labels a failing assertion.
        String[][] rows = {{"terms", "Terms of service"}, {"rules", "Live rules"}, {"privacy", "Privacy policy"}, {"about_us", "Contact us"}};
        for (String[] row : rows) {
            assertTrue(row[0], page(host.click(host.top().getResources().getIdentifier(row[0], "id", host.top().getPackageName()))).contains(row[1]));
            host.top().finish();
            // Half a second of looper time lets the About screen return to the top before the next
            // row.
            host.settle(2);
        }
        host.top().finish();
        Activity faq = host.click(R.id.about_faq);
        // Only the address up to its first "&" is compared, so later query parameters don't
        // matter.
        assertEquals("http://www.streaming.example/mobile/help/index.php?lang=en", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl().replaceFirst("&.*", ""));
        faq.finish();
        // This also closes Settings, so daily_question is clicked on the screen below it.
        host.top().finish();
        host.settle(2);
        host.click(R.id.daily_question);
        assertTrue(page(host.click(R.id.question_live)).contains("Contact us"));
    }

    @Test
    public void feedbackReachesTheBackendAndAnEmptyTextIsRefused() {
        String email = email("fay");
        signUp(email, "secret1");
        if (!(host.click(R.id.me_tab) instanceof MainActivity)) host.click(R.id.btn_back);
        Activity form = host.click(R.id.feed_back);
        host.type(R.id.et_email, email);
        // Submitting with only the email filled shows a dialog asking for content, read from its
        // android.R.id.message view.
        form.findViewById(R.id.ripple_layout_btn).performClick();
        host.settle(4);
        assertEquals(form.getString(R.string.feedback_content), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        host.type(R.id.et_content, "The chat scrolls too fast");
        form.findViewById(R.id.ripple_layout_btn).performClick();
        host.settle(8);
        assertEquals(form.getString(R.string.feedback_upload_success), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        boolean found = false;
        // The backend keeps feedback from every test, so the list is searched for an entry with
        // both this address and this text.
        for (java.util.Map<String, String> f : AppHost.feedback()) found |= email.equals(f.get("email")) && "The chat scrolls too fast".equals(f.get("content"));
        assertTrue(found);
    }
}
