package media.itsme.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.login.LoginActivity;

/** The account jobs, each from the launcher of the real app against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class AccountJobsTest {
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    private Activity signUp(String email, String password) {
        return host.signUp("Tess", email, password);
    }

    @Test
    public void firstStartShowsTheLoginScreen() {
        assertTrue(host.launch() instanceof LoginActivity);
    }

    @Test
    public void signUpByEmailLogsInAndShowsTheHotList() {
        host.launch();
        Activity main = signUp("tess" + System.nanoTime() + "@example.com", "secret1");
        assertTrue(main instanceof MainActivity);
        assertTrue(AppHost.texts(main.getWindow().getDecorView(), new java.util.ArrayList<String>()).contains("Anna"));
    }

    @Test
    public void emailLoginRejectsAWrongPasswordThenAcceptsTheRightOne() {
        String email = "lee" + System.nanoTime() + "@example.com";
        host.launch();
        signUp(email, "secret1");
        media.itsme.common.api.ApiToken.getInstance().logout();

        host.launch();
        Activity byEmail = host.click(R.id.btn_email);
        host.type(R.id.email_edit, email);
        host.type(R.id.password_edit, "wrong12");
        byEmail.findViewById(R.id.ripple_layout_btn).performClick();
        host.settle(8); // the error shows for 3 s
        assertEquals(byEmail.getString(R.string.pass_input_incorrect),
                ((TextView) byEmail.findViewById(R.id.ripple_hint_text)).getText().toString());

        host.settle();
        host.type(R.id.password_edit, "secret1");
        assertTrue(host.click(R.id.ripple_layout_btn) instanceof MainActivity);
    }

    @Test
    public void aRestartWithTheStoredSessionSkipsLogin() {
        host.launch();
        signUp("kim" + System.nanoTime() + "@example.com", "secret1");
        media.itsme.common.api.ApiClient.init(org.robolectric.RuntimeEnvironment.getApplication());
        AppHost restarted = new AppHost();
        assertTrue(restarted.launch() instanceof MainActivity);
    }
}
