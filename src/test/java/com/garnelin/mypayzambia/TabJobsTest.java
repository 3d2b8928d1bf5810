/*
 * Logs DEMO01 in through AppDriver and drives each tab of Main, checking views, stored rows and
 * intents sent outside the app for jobs J12 to J21 and their refusal cases. Static helpers read
 * shared state: demo logs in and waits for the accounts, text and shown read a TextView's text or
 * an ImageView's bitmap, onScreen tests for any visible area, picture writes a small PNG, decode
 * reads a QR bitmap back with ZXing and saved rebuilds the remembered user. Native graphics and a
 * fixed 360 by 640 dp screen give bitmaps real pixels and keep the on-screen checks repeatable.
 */
package com.garnelin.mypayzambia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.data.configuration.SettingsDB;
import com.garnelin.mypayzambia.data.customer.AccountsDB;
import com.garnelin.mypayzambia.data.customer.PushMessageDB;
import com.garnelin.mypayzambia.data.customer.TransactionsDB;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.models.MapPoint;
import com.garnelin.mypayzambia.models.SecureData;
import com.garnelin.mypayzambia.models.TransactionHistory;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The tabs after a login: Home, transactions, my QR code, Messages, Map and the Settings rows (J12 to J21). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TabJobsTest {

    /**
     * Most tests start here: a full login as DEMO01, then a wait until the accounts have loaded.
     */
    static AppDriver demo() {
        return new AppDriver().login("DEMO01", "demo1234", "1234").awaitAccounts();
    }

    static String text(AppDriver d, String id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    static boolean onScreen(AppDriver d, String id) {
        // getGlobalVisibleRect is false when no part of the view is visible, so a pager page laid
        // out off screen counts as not shown.
        return d.view(id).getGlobalVisibleRect(new Rect());
    }

    static Bitmap shown(AppDriver d, String id) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) d.view(id)).getDrawable()).getBitmap();
    }

    /** A picture file as a camera or a gallery would hand it over. */
    static File picture(int color) throws Exception {
        // Writes a 60 by 40 PNG of one colour to a temp file, so a test can check the avatar's
        // centre pixel for that colour.
        File f = File.createTempFile("picture", ".png");
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        return f;
    }

    // J12
    @Test public void homeShowsTheChosenAccountWithThePageOfItsType() {
        AppDriver d = demo();
        assertFalse(d.view("no_account").isShown());
        assertEquals("10000014", text(d, "account_ref"));
        assertEquals("K", text(d, "txt_symbol"));
        assertEquals("ZMW", text(d, "txt_iso"));
        assertTrue(onScreen(d, "sendmoney"));

        // Spinner entry 2 switches Home to account 20000011, whose type shows the deposit page
        // rather than sendmoney.
        d.run("select spinner1 2");
        assertEquals("20000011", text(d, "account_ref"));
        assertTrue(onScreen(d, "deposit"));
        long agentBalance = new AccountsDB(d.app, null).getAccountList(1001L).get(2).Balance;
        // Balances are held in hundredths: 12345 shows as 123.45, and %02d pads the remainder, so
        // 1205 shows as 12.05, not 12.5.
        assertEquals(String.format("%d.%02d", agentBalance / 100, agentBalance % 100), text(d, "txt_balance"));

        // a swipe of the pager moves the spinner along
        ((ViewPager) d.view("accounts_pager")).setCurrentItem(3);
        // Moving the pager to page 3 must move the spinner too; settle gives the page change time
        // to reach it.
        d.settle(3000);
        assertEquals("30000018", text(d, "account_ref"));
        assertTrue(onScreen(d, "sellgoods"));
    }

    // J13
    @Test public void transactionsRefreshAndOpenTheTappedOne() {
        // a device east of UTC: the server's transaction time, marked Z, is read as UTC
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is swapped for one east of UTC and restored in finally, so a failing
        // assertion does not leave later tests in Lusaka time.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Africa/Lusaka"));
        try {
            transactionsRefreshAndOpen();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    private void transactionsRefreshAndOpen() {
        AppDriver d = demo();
        d.run("click but_transactions");
        ListView list = (ListView) d.view("list");
        // At least six rows appear first; the days choice then changes the range and the swipe
        // refresh must finish and leave the rows stored.
        assertTrue(list.getCount() >= 6);
        d.run("select days_spinner 4", "swipe swipe_refresh");
        assertFalse(((SwipeRefreshLayout) d.view("swipe_refresh")).isRefreshing());
        assertTrue(new TransactionsDB(d.app, null).getRowCount(1001L) >= 6);

        TransactionHistory first = (TransactionHistory) list.getItemAtPosition(0);
        // Both dates compared in whole seconds must match; a Z time read as local time would be
        // off by Lusaka's two-hour offset.
        assertEquals(first.getCreatedDate().getTime() / 1000, first.getTransactionDate().getTime() / 1000);
        // Tapping row 0 opens its detail, whose reference must be the first row's and whose status
        // one of two values.
        d.run("item list 0");
        assertEquals(first.getTransactionReference(), text(d, "tx_reference"));
        assertTrue(text(d, "tx_status").matches("Complete|Refunded"));
        d.run("click btn_back");
        assertTrue(d.view("list").isShown());
    }

    // J14
    @Test public void myQrCodeReadsBackAsTheChosenAccount() throws Exception {
        AppDriver d = demo();
        MainActivity main = (MainActivity) d.top();
        d.run("click but_qr");
        // The QR bitmap on screen is decoded and must equal the string QRFormatter builds from
        // Main's current account and customer.
        String read = decode(shown(d, "qrcode"));
        assertEquals(QRFormatter.GetQR(main.getCurrentAccount(), main.getCurrentCustomer()), read);
        assertEquals("10000014", QRFormatter.findTransaction(read).AccountReference);

        d.run("select spinner1 2");
        read = decode(shown(d, "qrcode"));
        assertEquals("20000011", QRFormatter.findTransaction(read).AccountReference);
        assertEquals("John", QRFormatter.findTransaction(read).Firstname);
    }

    static String decode(Bitmap b) throws Exception {
        // Pixels are copied row by row with a stride equal to the width into one int per pixel,
        // 2400 for a 60 by 40 bitmap, the layout RGBLuminanceSource expects.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    // J15
    @Test public void messagesAreReadAndDeletedPerAccount() {
        AppDriver d = demo();
        // Two pushes go to account 2001 and one to 2002; the list shows the current account's two
        // while the badge counts all three unread.
        d.run("push 2001 1001 Welcome Hello from the wallet", "push 2001 1001 Payment You received K10",
                "push 2002 1001 Savings Interest added", "tab 1");
        ListView list = (ListView) d.view("list");
        assertEquals(2, list.getCount());
        assertEquals("3", text(d, "message_count"));

        // Tapping a message marks it read and drops the badge to 2; tapping it again marks it
        // unread, back to 3.
        d.run("item list 0");
        assertEquals("2", text(d, "message_count"));
        d.run("item list 0");
        assertEquals("3", text(d, "message_count"));

        // A long press offers deletion: dialog 2 cancels, dialog 1 confirms, removing the row and
        // its unread count.
        d.run("longitem list 1", "dialog 2");
        assertEquals(2, list.getCount());
        assertEquals("3", text(d, "message_count"));
        d.run("longitem list 1", "dialog 1");
        assertEquals(1, list.getCount());
        assertEquals("2", text(d, "message_count"));
        assertTrue(d.screen().contains("Hello from the wallet"));

        // an account without messages says so
        d.run("select spinner1 2");
        assertEquals(0, list.getCount());
        assertTrue(d.screen().contains("There are no messages for this account yet."));
    }

    // J16
    @Test public void mapLoadsThePointsAndTogglesEachType() {
        AppDriver d = demo();
        d.run("tab 2");
        // no Play services on this machine: the map tab says so and sets up no map
        assertEquals("9", ShadowToast.getTextOfLatestToast());
        int[] counts = new int[3];
        // Points are counted by category index 0 to 2; the synced data gives two, two and one.
        for (MapPoint p : ((MainActivity) d.top()).getMapPoints()) counts[p.getCategory()]++;
        assertArrayEquals(new int[] {2, 2, 1}, counts);

        // Each type button toggles: a hidden type is drawn at alpha 0.5 and a shown one at 1, and
        // a second click on agent shows it again.
        d.run("click but_agent", "click but_teller");
        assertEquals(0.5f, d.view("but_agent").getAlpha(), 0f);
        assertEquals(1f, d.view("but_merchant").getAlpha(), 0f);
        assertEquals(0.5f, d.view("but_teller").getAlpha(), 0f);
        d.run("click but_agent");
        assertEquals(1f, d.view("but_agent").getAlpha(), 0f);
    }

    // J17
    @Test public void profileShowsTheCustomerAndTakesTheAvatarFromCameraOrGallery() throws Exception {
        AppDriver d = demo();
        // The profile's swipe refresh must have finished before its fields are read.
        d.run("tab 3", "click btn_user_profile", "swipe swipe_refresh");
        assertFalse(((SwipeRefreshLayout) d.view("swipe_refresh")).isRefreshing());
        assertEquals("Mr John Banda", text(d, "customer_name"));
        assertEquals("DEMO01", text(d, "customer_ref"));
        assertEquals("Male", text(d, "customer_gender"));

        File photo = picture(Color.RED);
        // The taken photo is copied byte for byte to the path stored as photo_here, and that path
        // becomes the saved profile image.
        d.run("click btn_take_photo", "answer " + photo);
        String taken = AppManager.LoadPreference("photo_here", "");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(taken).toPath()));
        assertEquals(taken, saved().getProfileImage());
        Bitmap avatar = shown(d, "user_profile");
        assertEquals(Color.RED, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));

        File picked = picture(Color.GREEN);
        // A gallery pick is used where it lies, so the saved path is the picked file itself.
        d.run("click btn_pick_picture", "answer " + picked);
        assertEquals(picked.getAbsolutePath(), saved().getProfileImage());
        avatar = shown(d, "user_profile");
        assertEquals(Color.GREEN, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));

        // a picked file that is no picture leaves the avatar as it was
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        d.run("click btn_pick_picture", "answer " + text);
        assertEquals(picked.getAbsolutePath(), saved().getProfileImage());
        // The same bitmap object proves the avatar was not replaced.
        assertTrue(shown(d, "user_profile") == avatar);
    }

    static SecureData saved() {
        // Rebuilds the remembered user from its JSON preference, reading an empty string when
        // nothing is saved.
        SecureData s = new SecureData();
        s.BuildFromJSON(AppManager.LoadPreference("str_x_1234", ""));
        return s;
    }

    // J18
    @Test public void customerServicesCallsTheNumberFromTheSettings() {
        AppDriver d = demo();
        // The call intent leaves the app carrying the customer services number stored in the
        // settings.
        d.run("tab 3", "click btn_customer_services");
        assertEquals(Intent.ACTION_CALL, d.outside.getAction());
        assertEquals("tel:+260211123456", d.outside.getDataString());
    }

    // J19
    @Test public void resyncShowsProgressUntilTheSettingsArrive() {
        AppDriver d = demo();
        long before = new SettingsDB(d.app, null).GetLastModifiedDate();
        // By the time the click returns, the progress dialog must have been shown and closed, and
        // the settings must carry a newer modified date.
        d.run("tab 3", "click btn_resync");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertTrue(new SettingsDB(d.app, null).GetLastModifiedDate() > before);
    }

    // J20
    @Test public void aboutShowsTheVersionAndTheDeveloperInfo() {
        AppDriver d = demo();
        d.run("tab 3", "click btn_about");
        assertTrue(d.screen().contains("Version " + BuildConfig.VERSION_NAME));
        assertTrue(d.screen().contains("A mobile wallet to send, receive and pay money"));
        d.run("dialog 1");
        // After dialog 1 closes the about box, no version text remains on screen.
        assertFalse(d.screen().contains("Version "));
    }

    // J21
    @Test public void forgetMeDeletesTheSavedUserAndTheirRows() {
        AppDriver d = new AppDriver().start(null);
        d.await(LoginActivity.class, 20000);
        // Remember me is needed so there is a saved user to forget; cancel skips the fingerprint
        // offer to reach Main.
        d.run("text unique_id DEMO01", "text txt_password demo1234", "text txtPin 1234", "click btn_remember_me", "click btn_login");
        d.await(FingerPrintActivity.class, 10000);
        d.run("click btn_cancel");
        // A message and the transactions are stored first so forgetting has rows to delete; dialog
        // 1 confirms.
        d.run("push 2001 1001 Hello Saved message", "click but_transactions", "tab 3", "click btn_forget", "dialog 1");
        assertTrue(d.top() instanceof LoginActivity);
        assertEquals("", AppManager.LoadPreference("str_x_1234", ""));
        assertEquals(0, new AccountsDB(d.app, null).getAccountList(1001L).size());
        assertEquals(0, new PushMessageDB(d.app, null).getUnreadCount(1001L));
        assertEquals(0L, (long) new TransactionsDB(d.app, null).getRowCount(1001L));
    }

    // J12's check: a customer without accounts
    @Test public void homeOfACustomerWithoutAccountsSaysSo() {
        // EMPTY05 owns no accounts, so Home shows no_account and the pager adapter has zero pages.
        AppDriver d = new AppDriver().login("EMPTY05", "empty1234", "5555");
        assertTrue(d.view("no_account").isShown());
        assertEquals(0, ((ViewPager) d.view("accounts_pager")).getAdapter().getCount());
    }

    // J13's check: an account without transactions
    @Test public void accountWithoutTransactionsShowsTheEmptyNotice() {
        AppDriver d = new AppDriver().login("FRESH06", "fresh1234", "6666").awaitAccounts();
        d.run("click but_transactions");
        assertEquals(0, ((ListView) d.view("list")).getCount());
        assertTrue(d.screen().contains("Nothing to show"));
    }

    // the checks of J18, J20, J21 and J19
    @Test public void settingsRowsHandleADeniedCallAClosedAboutACancelAndNoNetwork() {
        AppDriver d = demo();
        // With CALL_PHONE revoked and the request refused, no call leaves the app; the last
        // outside intent is the permission request itself.
        d.run("tab 3", "revoke CALL_PHONE", "click btn_customer_services", "permission no");
        assertTrue(d.screen().contains("Permission to make phone calls was denied."));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", d.outside.getAction());

        // Back goes to the about box on top, which only its OK closes
        d.run("click btn_about");
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(d.screen().contains("Version "));
        d.run("dialog 1");

        // forget me, cancelled: the user stays logged in
        d.run("click btn_forget", "dialog 2");
        assertTrue(d.top() instanceof MainActivity);
        assertEquals(4, new AccountsDB(d.app, null).getAccountList(1001L).size());

        // a resync without network ends at once on the stored data
        long before = new SettingsDB(d.app, null).GetLastModifiedDate();
        // With the network off, the resync dialog is not left showing and the settings keep their
        // modified date.
        d.run("network off", "click btn_resync");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, (long) new SettingsDB(d.app, null).GetLastModifiedDate());
    }
}
