/*
 * Exercises the app's recharge paths, from sign-up through the coin screen, against the test
 * backend: Google Play purchases, other pay types, card top-ups, the web recharge page and the
 * login gold dialog. Play fakes Google Play on the device. It installs Play-signed packages and
 * binds the billing service to itself, records the product and payload when the app asks for a buy
 * intent, and later answers the activity's result as unpaid or as a signed purchase. The backend
 * is started once per class and shared. row() finds a product's clickable part by its diamond
 * count, and the balance text is checked after each step.
 */
package media.itsme.common;

import static media.itsme.common.AppHost.views;
import static media.itsme.common.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.internal.ICertData;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.recharge.MyUCoinActivity;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.dialog.MergeDialogTips;

/** The money jobs, each from the launcher of the real app against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class MoneyJobsTest {
    /**
     * JUnit makes a new instance per test, so each test drives a fresh AppHost over the shared
     * server.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    /**
     * Signs up, opens the me tab and then goes back; the activity reached by btn_back is what this
     * returns.
     */
    private Activity signUp() {
        host.signUp("Mo");
        host.click(R.id.me_tab);
        return host.click(R.id.btn_back); // the portrait lead after sign-up
    }

    /** The product row showing this many diamonds. */
    private static View row(Activity a, String coins) {
        // Walks every txt_coin view under the decor view and compares its text exactly, so "500"
        // does not match "5000". It returns the layout_bill sibling under the same parent, which
        // is the part that takes the click, and throws if no row matches.
        for (View v : views(a.getWindow().getDecorView(), R.id.txt_coin, new ArrayList<View>())) {
            if (((TextView) v).getText().toString().equals(coins)) return ((View) v.getParent()).findViewById(R.id.layout_bill);
        }
        throw new AssertionError("no product of " + coins);
    }

    @Test
    public void googlePlayCreditsOnlyAPurchaseThatPlayConfirms() throws Exception {
        // Play is installed before sign-up; the starting balance of 100 is checked first.
        Play play = Play.install();
        signUp();
        Activity coins = host.click(R.id.btn_my_recharge);
        assertTrue(coins instanceof MyUCoinActivity);
        assertEquals("100", text(coins, R.id.txt_balance));

        // First attempt: the purchase screen answers unpaid, so the balance must stay at 100.
        row(coins, "500").performClick();
        host.settle(12);
        play.answer(coins, null); // the user leaves Play's purchase screen unpaid
        host.settle(12);
        assertEquals("100", text(coins, R.id.txt_balance));

        row(coins, "500").performClick();
        host.settle(12);
        // The nanoTime suffix gives each run its own order id.
        play.answer(coins, "GPA.0001-" + System.nanoTime());
        // The backend holds no key of Play's yet: it refuses the deposit, the app retries three times, then reports it.
        for (int i = 0; i < 400 && !(ShadowDialog.getLatestDialog() instanceof DialogTips); i++) host.settle(1);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(coins.getString(R.string.tip_charge_retry), ((TextView) failed.findViewById(R.id.txt_content)).getText().toString());
        assertEquals("100", text(coins, R.id.txt_balance));

        // Once the server holds the public half of Play's key, the same signed purchase can be
        // verified on resend.
        AppHost.server().playKey(play.key.getPublic());
        failed.findViewById(R.id.btn_confirm).performClick(); // the user resends the same purchase
        host.settle(12);
        assertEquals("625", text(coins, R.id.txt_balance)); // 500 and 25 extra
    }

    @Test
    public void linePayAndThaiCashCardsGoThroughBluePayWhichAnswersUnpaid() {
        signUp();
        Activity coins = host.click(R.id.btn_my_recharge);
        host.click(R.id.recharge_linepay);
        row(coins, "500").performClick();
        host.settle();
        // Line Pay answers with a toast that starts with FAILED, and so does the TrueMoney cash
        // card after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FAILED"));
        host.click(R.id.recharge_cashcard);
        host.click(R.id.cashcard_truemoney);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FAILED"));
        assertEquals("100", text(coins, R.id.txt_balance));
    }

    @Test
    public void aVietnameseCardCreditsOnlyWhatTheCarrierIssued() {
        // The PIN comes from nanoTime, so it differs each run; the serial is fixed.
        String pin = String.valueOf(System.nanoTime()), serial = "20000000001";
        signUp();
        Activity coins = host.click(R.id.btn_my_recharge);
        host.click(R.id.recharge_cashcard);
        host.click(R.id.cashcard_vinaphone);
        Dialog card = ShadowDialog.getLatestDialog();
        ((TextView) card.findViewById(R.id.edit_serial_card_no)).setText(serial);
        card.findViewById(R.id.yes).performClick(); // no PIN: refused before anything is sent
        assertEquals(coins.getString(R.string.str_payment_card_number), ShadowToast.getTextOfLatestToast());

        ((TextView) card.findViewById(R.id.edit_card_no)).setText(pin);
        card.findViewById(R.id.yes).performClick();
        host.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(coins.getString(R.string.str_payment_verify_fail)));
        assertEquals("100", text(coins, R.id.txt_balance)); // a card the carrier never issued

        // Registers this PIN and serial as a card worth 300, so the same dialog now credits it:
        // 100 + 300 = 400.
        AppHost.server().validCard(pin, serial, 300);
        card.findViewById(R.id.yes).performClick();
        host.settle();
        assertEquals(coins.getString(R.string.recharge_success) + " 300", ShadowToast.getTextOfLatestToast());
        assertEquals("400", text(coins, R.id.txt_balance));

        host.click(R.id.cashcard_mobifone); // the same card again, under another provider
        card = ShadowDialog.getLatestDialog();
        ((TextView) card.findViewById(R.id.edit_serial_card_no)).setText(serial);
        ((TextView) card.findViewById(R.id.edit_card_no)).setText(pin);
        card.findViewById(R.id.yes).performClick();
        host.settle();
        // The card already credited is refused under the second provider, and the balance stays
        // 400.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(coins.getString(R.string.str_payment_uable_charged)));
        assertEquals("400", text(coins, R.id.txt_balance));
    }

    @Test
    public void theBackendsRechargePageOpensOnTheWebAndItsLinksSwitchTheEarningsPages() {
        Activity web;
        // The web recharge flag is cleared and the addresses reloaded in finally, so later tests
        // get the usual addresses even if sign-up throws; the settle lets that reload finish.
        AppHost.server().webRecharge = true;
        ApiUrlManager.getInstance().reload(); // the app reads the backend's addresses once a process: as at a new start
        try {
            signUp();
            web = host.click(R.id.btn_my_recharge);
        } finally {
            AppHost.server().webRecharge = false;
            ApiUrlManager.getInstance().reload();
            host.settle(4);
        }
        assertTrue(web instanceof WebViewActivity);
        WebView page = web.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/web/USER_RECHARGE"));

        TextView button = web.findViewById(R.id.rbtn);
        shadowOf(page).getWebViewClient().onPageStarted(page, "liveapp://income", null); // the page follows a link
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/withdrawals/index.php"));
        // On the income page the button reads withdraw history; clicking it loads record.php and
        // hides the button.
        assertEquals(web.getString(R.string.charge_withdraw_history), button.getText().toString());
        button.performClick();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/withdrawals/record.php"));
        assertEquals(View.GONE, button.getVisibility());

        shadowOf(page).getWebViewClient().onPageStarted(page, "liveapp://cash", null);
        // On the cash page the button shows the settings label and opens info.php.
        assertEquals(web.getString(R.string.action_settings), button.getText().toString());
        button.performClick();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/withdrawals/info.php"));
    }

    @Test
    public void theLoginGoldDialogShowsTheGoldTheBackendGrantedAtLogin() {
        signUp();
        Dialog gold = null;
        // Keeps the last MergeDialogTips among all dialogs shown during sign-up.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MergeDialogTips) gold = d;
        assertEquals("100", ((TextView) gold.findViewById(R.id.txt_gold_count)).getText().toString());
    }

    /**
     * Google Play on this device as the test makes it: Play services and the Play store installed,
     * and Play's billing service, whose purchase screen answers unpaid unless the test pays.
     */
    static class Play extends IInAppBillingService.Stub {
        private final KeyPair key; // Play's signing key, known to the app only through the test's own call in answer()
        /**
         * Set by getBuyIntent and written into the purchase JSON by answer(), so answer() must
         * come after the app asked for a buy intent.
         */
        private String sku, payload;

        /**
         * Each Play makes its own 1024-bit RSA key pair; the private half signs purchases, the
         * public half goes to the app and the server.
         */
        Play() throws Exception {
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
            rsa.initialize(1024);
            key = rsa.generateKeyPair();
        }

        /**
         * Reads, by reflection, the first certificate held in the Play services client library and
         * signs fake Play services and Play store packages with it. It gives them the library's
         * own version code, so the library's checks of those packages find its own certificate.
         * Play's billing bind intent is then routed to a new Play.
         */
        static Play install() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Field certs = Class.forName("com.google.android.gms.common.zzd").getDeclaredField("zzbg");
            certs.setAccessible(true);
            Signature google = new Signature((byte[]) ObjectWrapper.unwrap(((ICertData) ((Object[]) certs.get(null))[0]).getBytesWrapped()));
            for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
                PackageInfo p = new PackageInfo();
                p.packageName = name;
                p.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                p.signatures = new Signature[]{google};
                shadowOf(app.getPackageManager()).installPackage(p);
            }
            shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START"); // no advertising id here
            Play play = new Play();
            // Binding the billing BIND intent in com.android.vending returns this stub, so every
            // billing call from the app lands in the methods below.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
            return play;
        }

        /** Play's purchase screen returns to the activity: paid with this order id, or unpaid (null). */
        void answer(Activity activity, String order) throws Exception {
            // The request the app last started with an intent sender, that is the buy intent; its
            // request code is used to return the result.
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            // RESPONSE_CODE is 0 for paid and 1 for unpaid.
            Intent data = new Intent().putExtra("RESPONSE_CODE", order == null ? 1 : 0);
            if (order != null) {
                // Follows rechargeController, _payTypeManager and list inside the activity. For
                // each GoogleRechargeType it sets its BillingProcessor's signatureBase64 to this
                // Play's public key, so the processor checks the signature below against that key.
                for (Object type : (List<?>) field(field(field(activity, "rechargeController"), "_payTypeManager"), "list")) {
                    if (type.getClass().getSimpleName().equals("GoogleRechargeType")) {
                        Field k = BillingProcessor.class.getDeclaredField("signatureBase64");
                        k.setAccessible(true);
                        k.set(field(type, "billingProcessor"), Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
                    }
                }
                // The purchase JSON uses the sku and payload recorded by getBuyIntent, the app's
                // package name and purchaseState 0.
                String purchase = "{\"orderId\":\"" + order + "\",\"packageName\":\"" + activity.getPackageName() + "\",\"productId\":\"" + sku
                        + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"developerPayload\":\"" + payload
                        + "\",\"purchaseToken\":\"token-" + order + "\"}";
                // Signs the exact bytes of the JSON string with SHA1withRSA; the Base64 signature
                // travels beside it, so any change to the string after signing would fail the
                // check.
                java.security.Signature rsa = java.security.Signature.getInstance("SHA1withRSA");
                rsa.initSign(key.getPrivate());
                rsa.update(purchase.getBytes("UTF-8"));
                data.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(rsa.sign()));
            }
            // Returns to the activity with the buy request's code: RESULT_OK with the signed data
            // when paid, RESULT_CANCELED when not.
            shadowOf(activity).callOnActivityResult(request.requestCode, order == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }

        /**
         * Reads a field declared on the object's own runtime class; getDeclaredField does not look
         * in superclasses and throws if the name is not found there.
         */
        private static Object field(Object o, String name) throws Exception {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }

        private static Bundle ok() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            return b;
        }

        /**
         * Reports billing as supported for every version and type.
         */
        public int isBillingSupported(int version, String pkg, String type) {
            return 0;
        }

        /**
         * Answers with only the OK code and no detail list.
         */
        public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
            return ok();
        }

        /**
         * Records the product and payload for answer(), then returns a buy intent for the PURCHASE
         * action; when the app starts it, Robolectric records the intent sender request that
         * answer() reads.
         */
        public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            Bundle b = ok();
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        /**
         * Reports OK with three empty lists, so the app finds no owned purchases.
         */
        public Bundle getPurchases(int version, String pkg, String type, String token) {
            Bundle b = ok();
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        /**
         * Every consume succeeds.
         */
        public int consumePurchase(int version, String pkg, String token) {
            return 0;
        }

        public int stub(int version, String pkg, String type) {
            return 0;
        }

        /**
         * No replace-purchase flow: always null.
         */
        public Bundle getBuyIntentToReplaceSkus(int version, String pkg, List<String> old, String sku, String type, String payload) {
            return null;
        }

        /**
         * Handled exactly as a plain buy intent, extras ignored.
         */
        public Bundle getBuyIntentExtraParams(int version, String pkg, String sku, String type, String payload, Bundle extra) {
            return getBuyIntent(version, pkg, sku, type, payload);
        }

        /**
         * No purchase history: always null.
         */
        public Bundle getPurchaseHistory(int version, String pkg, String type, String token, Bundle extra) {
            return null;
        }

        public int isBillingSupportedExtraParams(int version, String pkg, String type, Bundle extra) {
            return 0;
        }
    }
}
