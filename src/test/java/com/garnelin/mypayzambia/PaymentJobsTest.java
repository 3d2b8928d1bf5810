package com.garnelin.mypayzambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnelin.mypayzambia.data.configuration.SettingsDB;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Person;
import com.garnelin.mypayzambia.models.QRtransaction;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The payment jobs (J22-J33): account page, form, ConfirmationFragment with the PIN, coretransaction,
 * then the Complete or Failed screen; back on the account page the balance is the server's new one.
 * Each job also tries one harmless mistake that its form or the confirmation checks for.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaymentJobsTest {
    private static final Pattern NEW_BALANCE = Pattern.compile("New balance K([0-9.]+)\\.");
    private AppDriver d;

    // J22: the recipient typed (a bad number is refused), picked from contacts, or read from her QR code.
    @Test public void sendMoneyToTypedPickedOrScannedRecipient() {
        demo("10000014");
        d.run("click sendmoney");
        type("tx_reference", "12345");
        type("tx_amount", "10.00");
        assertEquals(str(R.string.error_mobile_required), toastOf("click tx_next"));

        d.run("contact Mary_Phiri 0977654321", "click btn_contact_list", "item list 0");
        assertEquals("977654321", text("tx_reference"));
        // a number typed over the picked one is no longer hers: her name is not shown for it
        type("tx_reference", "0966111222");
        d.run("click tx_next");
        assertFalse(d.screen().contains("Mary Phiri"));
        d.run("back");
        type("tx_reference", "");
        d.run("click btn_qr_code", "scan " + QRFormatter.GetQR(account("10000106", "CUSTOMER", "260977654321"), mary()));
        assertEquals("977654321", text("tx_reference"));

        d.run("click tx_next");
        String screen = d.screen();
        assertTrue(screen, screen.contains("Name\nMary Phiri\nRecipient\n+260977654321\nAmount\nK 10.00"));
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Sent K10.00 to Mary Phiri (260977654321). Fee K0.50."));
        assertHomeShowsNewBalance(result);

        // numbers of any length: a blank one is still refused
        new SettingsDB(d.app, null).getWritableDatabase().execSQL("UPDATE settings SET value = '0' WHERE name = 'FixedLengthCLI'");
        d.run("click sendmoney");
        type("tx_amount", "10.00");
        assertEquals(str(R.string.error_mobile_required), toastOf("click tx_next"));
    }

    // J23: an agent deposits cash to a typed mobile; an amount of 0 is refused.
    @Test public void agentDepositsToMobile() {
        demo("20000011");
        d.run("click deposit");
        assertEquals("Deposit", text("title"));
        type("tx_reference", "0977654321");
        type("tx_amount", "0");
        assertEquals(str(R.string.error_money_bad), toastOf("click tx_next"));
        type("tx_amount", "20.00");
        d.run("click tx_next", "revoke ACCESS_FINE_LOCATION", "revoke ACCESS_COARSE_LOCATION");
        String result = confirm("1234");
        // the location asked for on the confirmation is refused, and not asked for again
        d.run("permission no");
        assertNull(d.external);
        assertTrue(result, result.startsWith("Deposited K20.00 to Mary Phiri (260977654321). Commission earned K0.10."));
        assertHomeShowsNewBalance(result);
    }

    // J24: withdraw at an agent by its reference (a wrong check digit is refused), or from the agent's
    // cash-out QR code, which goes straight to the confirmation.
    @Test public void withdrawAtAgentByReferenceOrCashOutQr() {
        demo("10000014");
        d.run("click withdraw");
        type("tx_reference", "20000104");
        type("tx_amount", "15.00");
        assertEquals(str(R.string.error_account_invalid), toastOf("click tx_next"));
        type("tx_reference", "20000103");
        d.run("click tx_next");
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Withdrew K15.00 at Cairo Road Agency (20000103). Fee K0.50."));
        assertHomeShowsNewBalance(result);

        d.run("click withdraw", "click btn_qr_code", "scan " + QRFormatter.GetTransactionQR("PA", account("20000103", "AGENT", ""), "2500"));
        assertTrue(d.screen().contains("Account reference\n20000103\nAmount\nK 25.00\nEnter your PIN"));
        result = confirm("1234");
        assertTrue(result, result.startsWith("Withdrew K25.00 at Cairo Road Agency (20000103)."));
        assertHomeShowsNewBalance(result);
    }

    // J25: an agent pays another agent; a PIN shorter than 4 digits is refused on the confirmation.
    @Test public void agentPaysAgent() {
        demo("20000011");
        d.run("click withdraw");
        assertEquals("Pay agent", text("title"));
        type("tx_reference", "20000103");
        type("tx_amount", "5.00");
        d.run("click tx_next");
        type("txt_pin", "12");
        assertEquals(str(R.string.error_invalid_pin), toastOf("click tx_confirm"));
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K5.00 to Cairo Road Agency (20000103). New balance"));
        assertHomeShowsNewBalance(result);
    }

    // J26: buy goods at a merchant's till (the till reference is required), or from its sell-goods QR code.
    @Test public void buyGoodsAtTillOrFromSellGoodsQr() {
        demo("10000014");
        d.run("click buygoods");
        type("tx_reference", "30000100");
        d.run("click type_till");
        type("tx_amount", "12.00");
        assertEquals(str(R.string.error_field_required), toastOf("click tx_next"));
        type("tx_till_ref", "TILL-7");
        d.run("click tx_next");
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K12.00 to Lusaka Grocers (30000100), till TILL-7. Fee K0.50."));
        assertHomeShowsNewBalance(result);

        d.run("click buygoods", "click btn_qr_code", "scan " + QRFormatter.GetTransactionQR("PM", account("30000100", "MERCHANT", ""), "800"));
        result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K8.00 to Lusaka Grocers (30000100). Fee K0.50."));
        assertHomeShowsNewBalance(result);
    }

    // J27: part of the savings wallet (an amount is required), then all of it, to the main wallet.
    @Test public void transferPartThenAllBetweenOwnAccounts() {
        demo("10000021");
        d.run("click transfers", "click type_partial");
        Spinner to = (Spinner) d.view("spinner_account");
        d.run("select spinner_account " + indexOf(to, "10000014"));
        assertEquals(str(R.string.error_money_bad), toastOf("click tx_next"));
        type("tx_amount", "1.00");
        d.run("click tx_next");
        assertEquals("Transfer an amount", text("title"));
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Transferred K1.00 from 10000021 to 10000014."));
        assertHomeShowsNewBalance(result);

        d.run("click transfers");
        d.run("select spinner_account " + indexOf((Spinner) d.view("spinner_account"), "10000014"), "click tx_next");
        assertEquals("Transfer the whole balance", text("title"));
        result = confirm("1234");
        assertTrue(result, result.matches("Transferred K[0-9.]+ from 10000021 to 10000014\\. New balance K0\\.00\\."));
        assertHomeShowsNewBalance(result);
    }

    // J28: a fixed-price bill (its input must match the product's format) and a variable one.
    @Test public void payFixedAndVariableBills() {
        demo("10000014");
        d.run("click paybill");
        assertEquals("TV basic bouquet", selected("product_list"));
        type("bill_input", "123");
        assertEquals(str(R.string.error_invalid_format), toastOf("click tx_next"));
        type("bill_input", "1234567890");
        d.run("click tx_next");
        String screen = d.screen();
        assertTrue(screen, screen.contains("Smartcard number\n1234567890\nAmount\nK 150.00"));
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K150.00 for TV basic bouquet (1234567890). Fee K1.50."));

        d.run("back", "back", "select product_list 1");
        assertEquals("Water bill", selected("product_list"));
        type("bill_input", "WAT12345");
        type("tx_amount", "20.00");
        d.run("click tx_next");
        result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K20.00 for Water bill (WAT12345). Fee K0.50."));
        assertHomeShowsNewBalance(result);
    }

    // J29: cash at an ATM, an amount picked from the product's list. Logged in with "remember me",
    // a wrong PIN is refused on the phone: it cannot unlock the saved password.
    @Test public void atmCashWithPickedAmount() {
        d = new AppDriver().start(null);
        d.await(LoginActivity.class, 20000);
        d.run("text unique_id DEMO01", "text txt_password demo1234", "text txtPin 1234", "click btn_remember_me", "click btn_login");
        d.await(FingerPrintActivity.class, 10000);
        d.run("click btn_cancel");
        d.await(MainActivity.class, 10000);
        d.awaitAccounts();
        select("10000014");
        d.run("click atm");
        assertEquals("ATM cash", selected("product_list"));
        type("bill_input", "123456");
        d.run("select amount_list 1", "click tx_next");
        type("txt_pin", "9999");
        assertEquals(str(R.string.error_incorrect_pin), toastOf("click tx_confirm"));
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K200.00 for ATM cash (123456). Fee K2.00."));
        assertHomeShowsNewBalance(result);
    }

    // J30: a merchant settles to its bank; the typed amount is required.
    @Test public void merchantSendsBankMoney() {
        demo("30000018");
        d.run("click bankmoney");
        assertEquals("Settle to bank", selected("product_list"));
        type("bill_input", "1234567890");
        assertEquals(str(R.string.error_money_bad), toastOf("click tx_next"));
        type("tx_amount", "30.00");
        d.run("click tx_next");
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K30.00 for Settle to bank (1234567890). Fee K0.50."));
        assertHomeShowsNewBalance(result);
    }

    // J31: airtime for a mobile; offline, the confirmation keeps the PIN and sends nothing.
    @Test public void airtimeTopUpWaitsForTheNetwork() {
        demo("10000014");
        d.run("click airtime");
        assertEquals("Airtime", selected("product_list"));
        type("bill_input", "260977654321");
        d.run("select amount_list 2", "click tx_next");
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        type("txt_pin", "1234");
        assertEquals(str(R.string.error_network_offline), toastOf("click tx_confirm"));
        assertEquals("1234", text("txt_pin"));
        shadowOf(cm).setActiveNetworkInfo(online);
        d.run("click tx_confirm");
        String result = text("txt_confirm_output");
        assertTrue(result, result.startsWith("Paid K20.00 for Airtime (260977654321). Fee K0.50."));
        assertHomeShowsNewBalance(result);
    }

    // J32: prepaid electricity; more than the balance fails on the server, a smaller amount goes through.
    @Test public void prepaidElectricityFailsOverBalanceThenSucceeds() {
        demo("10000014");
        d.run("click prepaid");
        assertEquals("Prepaid electricity", selected("product_list"));
        type("bill_input", "12345678901");
        type("tx_amount", "1000000.00");
        d.run("click tx_next");
        assertTrue(confirm("1234").startsWith("Insufficient funds"));
        assertTrue(d.screen().contains("Transaction failed"));

        d.run("back", "back");
        type("bill_input", "12345678901");
        type("tx_amount", "40.00");
        d.run("click tx_next");
        String result = confirm("1234");
        assertTrue(result, result.startsWith("Paid K40.00 for Prepaid electricity (12345678901). Fee K0.50."));
        assertHomeShowsNewBalance(result);
    }

    // J33: cash-out (agent) and sell goods (merchant) draw a payment QR code with the amount; none without one.
    @Test public void qrPayDrawsCashOutAndSellGoodsCodes() throws Exception {
        demo("20000011");
        d.run("click cashout");
        assertEquals("Cash out", text("title"));
        assertEquals(str(R.string.error_money_bad), toastOf("click tx_generate"));
        assertNull(((ImageView) d.view("qrcode")).getDrawable());
        type("tx_amount", "75.00");
        d.run("click tx_generate");
        QRtransaction qr = QRFormatter.findTransaction(drawnQr());
        assertEquals("PA 20000011 AGENT ZMW 7500", qr.TxCommand + " " + qr.AccountReference + " " + qr.AccountType + " " + qr.TxCurrency + " " + qr.TxAmount);
        assertTrue(qr.isTransaction());
        assertFalse(qr.hasExpired());

        d.run("back");
        select("30000018");
        d.run("click sellgoods");
        assertEquals("Sell goods", text("title"));
        type("tx_amount", "33.00");
        d.run("click tx_generate");
        qr = QRFormatter.findTransaction(drawnQr());
        assertEquals("PM 30000018 MERCHANT ZMW 3300", qr.TxCommand + " " + qr.AccountReference + " " + qr.AccountType + " " + qr.TxCurrency + " " + qr.TxAmount);
    }

    // The forms' QR checks: a payment code is no recipient; a code for another payment, an expired
    // code or another kind of account is refused; a person's code of the right kind fills the reference.
    @Test public void formsRefuseTheWrongQrCodes() {
        demo("10000014");
        String pay = QRFormatter.GetTransactionQR("PA", account("20000103", "AGENT", ""), "2500");
        String sell = QRFormatter.GetTransactionQR("PM", account("30000100", "MERCHANT", ""), "800");
        // drawn eleven minutes ago: ten minutes is how long a code may be used
        String old = pay.replaceFirst("exp=[0-9]+", "exp=" + (System.currentTimeMillis() - 60000));

        d.run("click sendmoney");
        assertEquals(str(R.string.error_transactional_qr), scan(pay));
        d.run("back", "click withdraw");
        assertEquals(str(R.string.error_transactional_qr_mismatch), scan(sell));
        assertEquals(str(R.string.error_transactional_qr_expired), scan(old));
        assertEquals(str(R.string.error_account_invalid), scan(QRFormatter.GetQR(account("30000100", "MERCHANT", ""), null)));
        assertNull(scan(QRFormatter.GetQR(account("20000103", "AGENT", ""), null)));
        assertEquals("20000103", text("tx_reference"));
        d.run("back", "click buygoods");
        assertEquals(str(R.string.error_transactional_qr_mismatch), scan(pay));
        assertEquals(str(R.string.error_account_invalid), scan(QRFormatter.GetQR(account("20000103", "AGENT", ""), null)));
        assertNull(scan(QRFormatter.GetQR(account("30000100", "MERCHANT", ""), null)));
        assertEquals("30000100", text("tx_reference"));
    }

    /** Logs in as the demo customer (PIN 1234) and opens the page of the account with that reference. */
    private void demo(String ref) {
        d = new AppDriver().login("DEMO01", "demo1234", "1234").awaitAccounts();
        select(ref);
    }

    private void select(String ref) {
        d.run("select spinner1 " + indexOf((Spinner) d.view("spinner1"), ref));
    }

    private static int indexOf(Spinner s, String ref) {
        for (int i = 0; i < s.getCount(); i++) if (((Account) s.getItemAtPosition(i)).AccountReference.equals(ref)) return i;
        throw new AssertionError("no account " + ref);
    }

    /** An account as the holder's app reads it from getaccountlist. */
    private static Account account(String ref, String type, String cli) {
        Account a = new Account();
        a.AccountReference = ref;
        a.Type = type;
        a.Currency = "ZMW";
        a.IWAN = "ZM00WALLET00000" + ref;
        a.PrimaryCLI = cli;
        return a;
    }

    private static Person mary() {
        Person p = new Person();
        p.ID = 1002L;
        p.UniqueReference = "MARY02";
        p.Firstname = "Mary";
        p.Lastname = "Phiri";
        p.PrimaryMobile = "260977654321";
        return p;
    }

    /** Typing into a field (the field reacts at once; nothing to wait for). */
    private void type(String id, String value) {
        ((TextView) d.view(id)).setText(value);
    }

    private String text(String id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    private String selected(String spinnerId) {
        return ((TextView) ((Spinner) d.view(spinnerId)).getSelectedView().findViewById(R.id.textView)).getText().toString();
    }

    private String str(int id) {
        return d.app.getString(id);
    }

    /** Runs the commands; returns the toast they showed, or null if none. */
    private String toastOf(String... commands) {
        int shown = ShadowToast.shownToastCount();
        d.run(commands);
        return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
    }

    private String scan(String qr) {
        return toastOf("click btn_qr_code", "scan " + qr);
    }

    /** Confirms with the PIN; returns the text of the Complete or Failed screen. */
    private String confirm(String pin) {
        type("txt_pin", pin);
        d.run("click tx_confirm");
        return text("txt_confirm_output");
    }

    /** From the result back to the account page, whose balance is now the server's new figure. */
    private void assertHomeShowsNewBalance(String result) {
        Matcher m = NEW_BALANCE.matcher(result);
        assertTrue(result, m.find());
        d.run("back", "back", "back");
        assertEquals(m.group(1), text("txt_balance"));
    }

    /** The text of the QR code on the screen, read as a scanner would. */
    private String drawnQr() throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) d.view("qrcode")).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
