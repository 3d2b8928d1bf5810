/*
 * Drives the app end to end through session jobs J2 to J11 with an AppDriver, starting the app and
 * feeding it command strings through run, then checking the top activity, toasts, shared
 * preferences and the AppManager singleton. Small static helpers read the state these checks
 * share: logIn fills and submits the login form, prefs opens the app's private preferences file,
 * shown finds the fragment in MainActivity's content frame, rows counts the list adapter and badge
 * reads the unread-message counter. Several tests depend on an order across drivers: a first
 * driver logs in with remember me, so a second start in the same test finds the saved user and
 * opens the short login instead of the full one.
 */
package com.garnelin.mypayzambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.fragments.main.HomeFragment;
import com.garnelin.mypayzambia.fragments.main.MapFragment;
import com.garnelin.mypayzambia.fragments.main.MessagesFragment;
import com.garnelin.mypayzambia.fragments.main.SettingsFragment;
import com.garnelin.mypayzambia.fragments.subviews.TransactionsListFragment;
import com.garnelin.mypayzambia.helpers.Constants;
import com.garnelin.mypayzambia.helpers.Encrypter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Session jobs J2 to J11: push tap, logins, remember me, registration bridge, fingerprint, logout and expiry, tabs, push token, push. */
@RunWith(AppTestRunner.class)
public class SessionJobsTest {

    /** From the start: the login screen, DEMO01's credentials, optionally remembered. */
    static AppDriver logIn(AppDriver d, boolean remember) {
        // Waits up to 20 seconds for the splash screen to hand over to the login; the PIN 1234
        // typed here is the key J4 later decrypts the saved password with, and it appears in the
        // str_x_1234 preference key.
        d.await(LoginActivity.class, 20000);
        d.run("text unique_id DEMO01", "text txt_password demo1234", "text txtPin 1234");
        // Ticking remember me before the login click is what leads to FingerPrintActivity and
        // saves the user for the next start; callers that pass true await that screen.
        if (remember) d.run("click btn_remember_me");
        d.run("click btn_login");
        // Returns the same driver without waiting, so each caller chooses which activity to await
        // next.
        return d;
    }

    static String text(int id) {
        // Resolves a string resource, so toast assertions compare against the app's own text
        // rather than a hard-coded copy that could drift from it.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences prefs(AppDriver d) {
        // Opens the private preferences file named by Constants.APP_NAME, where the token and the
        // remembered user are checked below.
        return d.app.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
    }

    static Fragment shown(AppDriver d) {
        // Casts the top activity to MainActivity, so it may only be called once Main is on top; it
        // returns whichever fragment currently fills content_frame.
        return ((MainActivity) d.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static int rows(AppDriver d) {
        // Counts through the adapter of the view with id list, so it reflects the whole data set,
        // including rows not laid out on screen.
        return ((ListView) d.view("list")).getAdapter().getCount();
    }

    static String badge(AppDriver d) {
        TextView count = (TextView) d.view("message_count");
        // An empty string stands for a hidden badge: with the counter shown and holding 1 this
        // returns "1", with it hidden it returns "" whatever text it still holds.
        return count.isShown() ? count.getText().toString() : "";
    }

    // J2
    @Test public void notificationTapStoresTheMessageShownInMessages() {
        // The extras mimic a tapped notification: the google.* keys mark it as a push message, and
        // accountID 2001 with customerID 1001 tie it to DEMO01 and to the account whose messages
        // the Messages tab lists after login.
        Bundle push = new Bundle();
        push.putString("google.message_id", "0:tap-1");
        push.putLong("google.sent_time", System.currentTimeMillis());
        push.putString("accountID", "2001");
        push.putString("customerID", "1001");
        push.putString("title", "Welcome");
        push.putString("body", "Your wallet is ready");
        // The app starts with the push extras and is then logged in as usual; the message must
        // survive that login to be shown afterwards.
        AppDriver d = logIn(new AppDriver().start(push), false);
        d.await(MainActivity.class, 10000);
        d.awaitAccounts();
        assertEquals("1", badge(d));
        // Tab 1 is Messages (J9 finds MessagesFragment there); exactly one row holding the body
        // text shows the tap stored this one message.
        d.run("tab 1");
        assertEquals(1, rows(d));
        assertTrue(d.screen().contains("Your wallet is ready"));
    }

    // J3
    @Test public void fullLoginStoresTheTokenAndOpensMain() {
        // login runs the whole form flow and returns with Main on top; customer_id 1001 in Main's
        // intent identifies DEMO01.
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234");
        assertTrue(d.top() instanceof MainActivity);
        assertEquals(1001L, d.top().getIntent().getLongExtra("customer_id", 0));
        assertFalse(prefs(d).getString("_JWT_TOKEN", "").isEmpty());
        // The stored expiry must lie in the future and APIManager must agree the token is live, so
        // a token saved with an elapsed expiry fails here.
        assertTrue(prefs(d).getLong("_JWT_TOKEN_EXPIRY", 0) > System.currentTimeMillis());
        assertFalse(APIManager.TokenHasExpired(d.app));
    }

    // J3 checks: offline, empty id, empty password, short PIN, wrong password (401, PIN cleared)
    @Test public void fullLoginRefusesWhatItChecks() {
        // Null extras give a plain launch with no push attached.
        AppDriver d = new AppDriver().start(null);
        d.await(LoginActivity.class, 20000);
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back; setting it to null makes the app
        // see no connection before it checks anything else.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        d.run("text unique_id DEMO01", "text txt_password demo1234", "text txtPin 1234", "click btn_login");
        assertEquals(text(R.string.error_network_offline), ShadowToast.getTextOfLatestToast());
        // Restoring the network before the next steps keeps the following toasts about field
        // checks rather than connectivity.
        shadowOf(cm).setActiveNetworkInfo(online);

        // With unique_id emptied the login is refused as a missing field; each later step refills
        // the field it emptied before emptying the next.
        d.run("text unique_id", "click btn_login");
        assertEquals(text(R.string.error_field_required), ShadowToast.getTextOfLatestToast());
        d.run("text unique_id DEMO01", "text txt_password", "click btn_login");
        assertEquals(text(R.string.error_field_required), ShadowToast.getTextOfLatestToast());
        // A two-digit PIN gets past the required-field checks but is refused as an invalid PIN, a
        // different toast from the one above.
        d.run("text txt_password demo1234", "text txtPin 12", "click btn_login");
        assertEquals(text(R.string.error_invalid_pin), ShadowToast.getTextOfLatestToast());

        // A wrong password is sent to the server; its refusal must empty the PIN field, keep the
        // login screen on top and leave no token stored.
        d.run("text txt_password wrong99", "text txtPin 1234", "click btn_login");
        assertEquals(text(R.string.error_failed_login), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) d.view("txtPin")).getText().toString());
        assertTrue(d.top() instanceof LoginActivity);
        assertFalse(prefs(d).contains("_JWT_TOKEN"));
    }

    // J4
    @Test public void rememberMeKeepsTheUserForTheNextStart() throws Exception {
        // Remember me is ticked, so the flow stops at the fingerprint offer, by which point the
        // saved record already exists.
        AppDriver d = logIn(new AppDriver().start(null), true);
        d.await(FingerPrintActivity.class, 10000);
        // The saved user is a JSON record under str_x_1234; the {} fallback makes a missing record
        // fail on getString instead of on a null.
        JSONObject saved = new JSONObject(prefs(d).getString("str_x_1234", "{}"));
        assertEquals("DEMO01", saved.getString("UNIQUE-ID"));
        // The password is stored encrypted: it must differ from the plain text and decrypt back to
        // it with the PIN as key.
        assertNotEquals("demo1234", saved.getString("PASSWORD"));
        assertEquals("demo1234", Encrypter.decrypt(saved.getString("PASSWORD"), "1234"));

        // A second driver starts the app again in the same test, so the remembered user sends this
        // start to ShortLoginActivity.
        AppDriver next = new AppDriver().start(null);
        next.await(ShortLoginActivity.class, 20000);
        assertTrue(next.top() instanceof ShortLoginActivity);
        // The id is shown masked as DEMO****, not as the full DEMO01.
        assertEquals("DEMO****", ((TextView) next.view("unique_id")).getText().toString());
    }

    // J5
    @Test public void shortLoginWithThePinOpensMain() {
        // This first driver only leaves a remembered user behind; the checks run on the second
        // start.
        logIn(new AppDriver().start(null), true).await(FingerPrintActivity.class, 10000);
        AppDriver d = new AppDriver();
        // Storage permission is denied before the start, so the short login's request for it can
        // be refused.
        shadowOf(d.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.start(null).await(ShortLoginActivity.class, 20000);
        // storage for the avatar is refused once; the dialog paused the screen, which is not asked again on resume
        d.run("permission no");
        d.pauseTop();
        d.resumeTop();
        assertNull(d.external);
        // With only the PIN typed, the saved password is decrypted and the login completes for
        // customer 1001.
        d.run("text txtPin 1234", "click btn_login");
        d.await(MainActivity.class, 10000);
        assertTrue(d.top() instanceof MainActivity);
        assertEquals(1001L, d.top().getIntent().getLongExtra("customer_id", 0));
    }

    // J5 checks: a wrong PIN can't open the saved password; forget clears the saved user
    @Test public void shortLoginRefusesAWrongPinAndForgets() {
        logIn(new AppDriver().start(null), true).await(FingerPrintActivity.class, 10000);
        AppDriver d = new AppDriver().start(null);
        d.await(ShortLoginActivity.class, 20000);
        // PIN 9999 cannot decrypt a password saved with 1234, so the login fails and the short
        // login stays on top.
        d.run("text txtPin 9999", "click btn_login");
        assertEquals(text(R.string.error_failed_login), ShadowToast.getTextOfLatestToast());
        assertTrue(d.top() instanceof ShortLoginActivity);

        // Forget drops the saved record, so both this screen and a fresh start land on the full
        // login.
        d.run("click btn_forget");
        assertTrue(d.top() instanceof LoginActivity);
        assertFalse(prefs(d).contains("str_x_1234"));
        assertTrue(new AppDriver().start(null).await(LoginActivity.class, 20000) instanceof LoginActivity);
    }

    // J6
    @Test public void registrationPageGetsTheSmsCodeAndOpensLogin() {
        AppDriver d = new AppDriver().start(null);
        d.await(LoginActivity.class, 20000);
        // btn_register opens the registration page; the js command calls its waitForCode bridge
        // with a phone number, which AppManager then holds.
        d.run("click btn_register", "js waitForCode 260971234567");
        assertTrue(d.top() instanceof RegistrationActivity);
        assertEquals("260971234567", AppManager.getInstance().getPhoneNumber(""));
        // The SMS has the <#> prefix and a trailing line; the five-digit code set off by spaces is
        // handed to the page through setToken and marks the user verified.
        d.run("sms <#> Your MyPay code is 48213 \\nFA+9qCX9VSu");
        assertEquals("javascript:setToken('48213');", shadowOf((WebView) d.view("webview")).getLastLoadedUrl());
        assertTrue(AppManager.getInstance().getVerified(false));

        // The page's showLogin bridge goes back to LoginActivity with the given id already filled
        // in.
        d.run("js showLogin DEMO01");
        assertTrue(d.top() instanceof LoginActivity);
        assertEquals("DEMO01", ((TextView) d.view("unique_id")).getText().toString());
    }

    // J6 checks: an SMS without a code set off by spaces gives the page nothing
    @Test public void registrationIgnoresAnSmsWithoutACode() {
        AppDriver d = new AppDriver().start(null);
        d.await(LoginActivity.class, 20000);
        d.run("click btn_register", "js waitForCode 260971234567");
        // The last URL loaded before the SMS is kept, to prove neither message below loads
        // anything new.
        String page = shadowOf((WebView) d.view("webview")).getLastLoadedUrl();
        // Compared with J6's accepted message, the first lacks the <#> prefix and the second lacks
        // the trailing line; neither may reach the page.
        d.run("sms Your MyPay code is 48213 \\nFA+9qCX9VSu", "sms <#> Your MyPay code is 48213");
        assertEquals(page, shadowOf((WebView) d.view("webview")).getLastLoadedUrl());
    }

    // J7
    @Test public void fingerprintOptInSetsTheFlagAndOpensMain() {
        AppDriver d = logIn(new AppDriver().start(null), true);
        d.await(FingerPrintActivity.class, 10000);
        // the device has a fingerprint reader with one finger enrolled
        ShadowFingerprintManager fm = Shadow.extract(d.app.getSystemService(FingerprintManager.class));
        // Hardware detected with one fingerprint enrolled lets the opt-in succeed; these shadow
        // settings must be in place before the click.
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        d.run("click btn_fingerprint");
        d.await(MainActivity.class, 10000);
        assertTrue(AppManager.getInstance().isFingerAuthRequired);
        assertEquals(1001L, d.top().getIntent().getLongExtra("customer_id", 0));
    }

    // J7 checks: no fingerprint hardware is refused; cancel opens Main without it
    @Test public void fingerprintRefusedWithoutHardware() {
        AppDriver d = logIn(new AppDriver().start(null), true);
        d.await(FingerPrintActivity.class, 10000);
        // Without those shadow settings the device reports no fingerprint hardware, so the opt-in
        // is refused and the flag stays off.
        d.run("click btn_fingerprint");
        assertTrue(d.screen().contains("Device doesn't support fingerprint authentication"));
        assertFalse(AppManager.getInstance().isFingerAuthRequired);
        // The refusal dialog is closed first; cancel then continues to Main with the flag still
        // off.
        d.run("dialog 1", "click btn_cancel");
        d.await(MainActivity.class, 10000);
        assertTrue(d.top() instanceof MainActivity);
        assertFalse(AppManager.getInstance().isFingerAuthRequired);
    }

    // J8
    @Test public void logoutClearsTheTokenAndOpensLogin() {
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234");
        // Tab 3 is Settings, where the logout button sits; logging out removes the token and
        // resets AppManager's CustomerID to 0.
        d.run("tab 3", "click btn_logout");
        assertTrue(d.top() instanceof LoginActivity);
        assertFalse(prefs(d).contains("_JWT_TOKEN"));
        assertEquals(0L, AppManager.getInstance().CustomerID);
    }

    // J8 checks: an expired session (remembered user → ShortLogin) and a token the server refuses (401 → Login)
    @Test public void expiredOrRefusedSessionLogsOut() {
        AppDriver d = logIn(new AppDriver().start(null), true);
        d.await(FingerPrintActivity.class, 10000);
        d.run("click btn_cancel");
        // expire ends the session; with a remembered user the next request sends the app to
        // ShortLogin with the login-again message.
        d.awaitAccounts().run("expire", "click but_transactions");
        assertEquals(text(R.string.error_session_expired_login_again), ShadowToast.getTextOfLatestToast());
        assertTrue(d.top() instanceof ShortLoginActivity);

        // Forget removes the remembered user, so the second half runs as an ordinary login without
        // remember me.
        d.run("click btn_forget");
        logIn(d, false).await(MainActivity.class, 10000);
        d.awaitAccounts();
        // The token is replaced with a value the server does not know while the expiry is left
        // alone, so the request is sent and the server's refusal leads to the full login.
        prefs(d).edit().putString("_JWT_TOKEN", "no-longer-known").commit();
        d.run("click but_transactions");
        assertEquals(text(R.string.error_session_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(d.top() instanceof LoginActivity);
    }

    // J9
    @Test public void tabsAndBackWalkTheHistory() {
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234").awaitAccounts();
        assertTrue(shown(d) instanceof HomeFragment);
        // A sub-view opened from Home is undone by back, returning to HomeFragment.
        d.run("click but_transactions");
        assertTrue(shown(d) instanceof TransactionsListFragment);
        d.run("back");
        assertTrue(shown(d) instanceof HomeFragment);

        // The tabs visited after Home are Messages, Settings and Map; dialog 1 closes a dialog
        // shown on the Messages tab before moving on.
        d.run("tab 1", "dialog 1", "tab 3", "tab 2");
        assertTrue(shown(d) instanceof MapFragment);
        // Back retraces the visits in reverse: Map, then Settings, Messages and Home.
        d.run("back");
        assertTrue(shown(d) instanceof SettingsFragment);
        d.run("back");
        assertTrue(shown(d) instanceof MessagesFragment);
        d.run("back");
        assertTrue(shown(d) instanceof HomeFragment);
        // Main is kept before the last back because the top activity may change once it finishes;
        // back from Home ends the activity.
        MainActivity main = (MainActivity) d.top();
        d.run("back");
        assertTrue(main.isFinishing());
    }

    // J10
    @Test public void pushTokenIsRegisteredWithTheServer() {
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234");
        // No token is registered right after login; fcm delivers a new push token, which gets
        // registered and stored as FBM_token.
        assertFalse(AppManager.isRegistered());
        d.run("fcm token-0001");
        assertTrue(AppManager.isRegistered());
        assertEquals("token-0001", AppManager.LoadPreference("FBM_token", ""));
    }

    // J10 checks: with the session expired the token is not sent and the user logs in again
    @Test public void pushTokenNeedsAValidSession() {
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234");
        // With the session expired the new token is not registered and the app returns to the full
        // login.
        d.run("expire", "fcm token-0002");
        assertFalse(AppManager.isRegistered());
        assertTrue(d.top() instanceof LoginActivity);
    }

    // J11
    @Test public void pushWhileOpenRefreshesBadgeAndMessages() {
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234").awaitAccounts();
        // The list starts empty for the account shown; one push for account 2001 and customer 1001
        // adds a row and sets the badge to 1 while the tab stays open.
        d.run("tab 1", "dialog 1");
        assertEquals(0, rows(d));
        d.run("push 2001 1001 Deposit K250_received");
        assertEquals(1, rows(d));
        assertEquals("1", badge(d));
        assertTrue(d.screen().contains("K250_received"));
    }

    // J11 and J2 checks: a malformed push or tap is dropped; a push for another account counts in the badge, not in this list
    @Test public void pushChecksItsIds() {
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234").awaitAccounts();
        // The first push has a non-numeric customer id and is dropped; the second is for account
        // 2002, so it raises the badge to 1 but adds no row to this list.
        d.run("tab 1", "dialog 1", "push 2001 x Bad malformed", "push 2002 1001 Other for_account_2002");
        assertEquals(0, rows(d));
        assertEquals("1", badge(d));
        // A tap whose account id x2001 is not a number is dropped: Main stays on top and the badge
        // stays at 1.
        d.run("tap x2001 1001 Bad tapped");
        assertTrue(d.top() instanceof MainActivity);
        assertEquals("1", badge(d));
    }
}
