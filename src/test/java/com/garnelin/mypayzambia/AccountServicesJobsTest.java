/*
 * These tests drive the real app through AppDriver commands against DEMO01's server data. onPage
 * logs in, waits for the home spinner and opens one account's page. The test fills a form, and
 * confirm enters the PIN and waits for the result screen. Assertions then read txt_confirm_output,
 * the latest toast, or whether a view is shown. Every wait polls settle(500) against a deadline
 * and never fails by itself; the next assertion reports the problem.
 */
package com.garnelin.mypayzambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Person;
import com.garnelin.mypayzambia.models.TransactionHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account pages' check, find, refund and customer-service forms (J34-J39), the result screens'
 * buttons (J40), scanning a QR (J41), picking a contact (J42) and the international notice (J43).
 * DEMO01's accounts in the home spinner: 0 customer, 2 agent 20000011, 3 merchant 30000018.
 */
@RunWith(AppTestRunner.class)
public class AccountServicesJobsTest {
    /**
     * These are spinner positions, not account numbers. Position 1 is not used in these tests.
     */
    static final int CUSTOMER = 0, AGENT = 2, MERCHANT = 3;

    /** Logs in as DEMO01 and, once the accounts have come, picks that account's page. */
    static AppDriver onPage(int account) {
        // The PIN given here is the same one confirm types at each confirmation.
        AppDriver d = new AppDriver().login("DEMO01", "demo1234", "1234");
        long end = System.currentTimeMillis() + 15000;
        // The loop waits until the spinner is shown and lists more than MERCHANT (3) accounts, so
        // every position used here exists. On timeout it falls through, and AppDriver only prints
        // the failed select.
        while (!(shown(d, "spinner1") && ((Spinner) d.view("spinner1")).getCount() > MERCHANT) && System.currentTimeMillis() < end)
            d.settle(500);
        d.run("select spinner1 " + account);
        // Each page is known to be open by its own button: sendmoney for the customer, deposit for
        // the agent, refund otherwise.
        awaitView(d, account == CUSTOMER ? "sendmoney" : account == AGENT ? "deposit" : "refund");
        return d;
    }

    /** Next on the form, the user's PIN on the confirmation, then waits for the result screen. */
    static void confirm(AppDriver d) {
        // AppDriver lets the app settle after each of the three commands, so the confirmation
        // screen exists before txt_pin is typed into.
        d.run("click tx_next", "text txt_pin 1234", "click tx_confirm");
        awaitView(d, "txt_confirm_output");
    }

    static void awaitView(AppDriver d, String id) {
        long end = System.currentTimeMillis() + 15000;
        while (!shown(d, id) && System.currentTimeMillis() < end) d.settle(500);
    }

    /**
     * view throws IllegalArgumentException when no view has the id, and that counts as not shown.
     */
    static boolean shown(AppDriver d, String id) {
        try {
            return d.view(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String text(AppDriver d, String id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    /** Opens the date field's picker, turns it to the date and presses OK. */
    static void pickDate(AppDriver d, String field, String date) {
        // AppDriver negates the dialog number, so 1 presses DialogInterface.BUTTON_POSITIVE (-1),
        // which is OK.
        d.run("click " + field, "date " + date, "dialog 1");
    }

    /** Today moved by that many days, as the date fields show it. */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so day(-60) is correct even early in
        // a month.
        c.add(Calendar.DAY_OF_MONTH, days);
        // The pattern matches the D/M/Y order that AppDriver's date command splits.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime());
    }

    static void assertToast(AppDriver d, int message, Object... args) {
        // The expected text is formatted from the same resource and arguments, so toasts built
        // from format strings compare equal.
        assertEquals(d.app.getString(message, args), ShadowToast.getTextOfLatestToast());
    }

    @Test public void commissionAndFeeChecksBetweenTwoPickedDates() {
        AppDriver d = onPage(AGENT);
        d.run("click checktransaction");
        // The end date starts at today without being picked.
        assertEquals(day(0), text(d, "tx_end_date"));
        pickDate(d, "tx_start_date", day(-60));
        assertEquals(day(-60), text(d, "tx_start_date"));
        confirm(d);
        // The prefix check leaves out the amount after K, which depends on server data.
        assertTrue(text(d, "txt_confirm_output").startsWith("Commission earned by 20000011 from " + day(-60) + " to " + day(0) + ": K"));

        // The form is reopened with fees chosen, and the picked dates are kept, as the expected
        // text shows.
        d.run("click view_do_another_payment", "click type_fees");
        confirm(d);
        assertTrue(text(d, "txt_confirm_output").startsWith("Fees paid by 20000011 from " + day(-60) + " to " + day(0) + ": K"));
    }

    @Test public void checkRefusesAStartDateAfterTheEndDate() {
        AppDriver d = onPage(MERCHANT);
        d.run("click checktransaction");
        pickDate(d, "tx_start_date", day(-3));
        // The end date is seven days before the start date.
        pickDate(d, "tx_end_date", day(-10));
        d.run("click tx_next");
        assertToast(d, R.string.error_start_date_later_end);
        // The form is still shown, so no confirmation opened.
        assertTrue(shown(d, "tx_start_date"));
    }

    @Test public void agentFindsATransactionByItsReference() {
        AppDriver d = onPage(AGENT);
        d.run("click find_transaction", "text tx_reference TX10000008");
        confirm(d);
        assertEquals("TX10000008", text(d, "txt_reference"));
        String found = text(d, "txt_confirm_output");
        assertTrue(found, found.startsWith("TX10000008: Deposit to Mary Phiri, K200.00 from John Banda (20000011) to Mary Phiri (10000106)"));
    }

    @Test public void merchantRefundsAPaymentItReceived() {
        // The customer first pays the merchant, which creates a payment that the merchant can then
        // refund.
        AppDriver d = onPage(CUSTOMER);
        d.run("click buygoods", "text tx_reference 30000018", "text tx_amount 12.00");
        confirm(d);
        String payment = text(d, "txt_reference");
        assertTrue(payment.startsWith("TX"));

        // Tab 0 returns home, where the merchant's page is chosen and its refund form gets the new
        // payment's reference.
        d.run("tab 0", "select spinner1 " + MERCHANT, "click refund", "text tx_reference " + payment);
        confirm(d);
        assertTrue(text(d, "txt_confirm_output").startsWith("Refunded K12.00 of payment " + payment + " to John Banda (10000014)."));
    }

    @Test public void findAndRefundRefuseBadReferences() {
        AppDriver d = onPage(AGENT);
        // A malformed reference is refused on the form itself, and the form stays open.
        d.run("click find_transaction", "text tx_reference TX-8", "click tx_next");
        assertToast(d, R.string.error_field_required);
        assertTrue(shown(d, "tx_reference"));

        // a deposit is no payment that the merchant received: the server refuses it
        d.run("tab 0", "select spinner1 " + MERCHANT, "click refund", "text tx_reference TX10000008");
        confirm(d);
        assertTrue(shown(d, "view_transaction_try_again"));
        assertEquals("No payment TX10000008 was received by account 30000018", text(d, "txt_confirm_output"));
    }

    @Test public void agentRegistersACustomerThenUpdatesThem() {
        // The number is seconds since the epoch modulo 10^7, padded to seven digits after 076, so
        // reruns do not reuse it. For example, a remainder of 42137 gives 0760042137, which the
        // result shows as 260760042137.
        String mobile = String.format(Locale.ROOT, "076%07d", System.currentTimeMillis() / 1000 % 10000000);
        AppDriver d = onPage(AGENT);
        d.run("click modify_customer", "click type_register", "text tx_reference " + mobile,
                "text tx_firstname Chanda", "text tx_lastname Mulenga");
        pickDate(d, "tx_date_of_birth", "05/06/1999");
        // The KYC value matches the pattern ^[0-9]{6}/[0-9]{2}/[0-9]$ that
        // customerFormsRefuseBadInput shows.
        d.run("select spinner_gender_type 1", "text tx_kyc_value 111222/33/1");
        confirm(d);
        String done = text(d, "txt_confirm_output");
        assertTrue(done, done.startsWith("Registered Chanda Mulenga (260" + mobile.substring(1) + ") as customer CU"));
        // The pattern captures the digits between "PIN " and the full stop, so the PIN can be
        // reused below.
        Matcher pin = Pattern.compile("PIN (\\d+)\\.").matcher(done);
        assertTrue(pin.find());

        // the customer's new PIN, as the completion told it, lets the agent update their details
        d.run("click view_do_another_payment", "click type_update", "text tx_lastname Mulenga-Banda",
                "text tx_customer_pin " + pin.group(1));
        confirm(d);
        assertEquals("Updated the details of Chanda Mulenga-Banda (260" + mobile.substring(1) + ").", text(d, "txt_confirm_output"));
    }

    @Test public void agentUpdatesACustomersKyc() {
        AppDriver d = onPage(AGENT);
        // KYC type position 1 is reported as Passport in the result.
        d.run("click update_kyc", "text tx_reference 0977654321", "select spinner_kyc 1", "text tx_kyc_value ZN1234567");
        // An expiry date about three years ahead.
        pickDate(d, "tx_expiry_date", day(3 * 365));
        // 2222 is the PIN that Mary Phiri's updates here use.
        d.run("text tx_customer_pin 2222");
        confirm(d);
        assertEquals("Updated Passport of Mary Phiri (260977654321).", text(d, "txt_confirm_output"));
    }

    @Test public void agentUpdatesACustomersAddressWithoutAMapLocation() {
        AppDriver d = onPage(AGENT);
        // no Play services here: the map is never set up, so no location is sent
        d.run("click update_address", "text tx_reference 0977654321", "select spinner_address_type 1",
                "text tx_address1 Plot 5 Chilimbulu Road", "text tx_region Lusaka", "text tx_postcode 10101",
                "text tx_customer_pin 2222");
        confirm(d);
        assertEquals("Updated the work address of Mary Phiri (260977654321).", text(d, "txt_confirm_output"));
    }

    @Test public void customerFormsRefuseBadInput() {
        AppDriver d = onPage(AGENT);
        d.run("click modify_customer", "click type_register", "text tx_reference 0761111111",
                "text tx_firstname Chanda", "text tx_lastname Mulenga");
        // A birth date 30 days in the future.
        pickDate(d, "tx_date_of_birth", day(30));
        d.run("click tx_next");
        assertToast(d, R.string.error_dob_future);

        // btn_back leaves each form before the next one. 12345 fails the KYC pattern, which the
        // toast then quotes.
        d.run("click btn_back", "click update_kyc", "text tx_reference 0977654321", "text tx_kyc_value 12345", "click tx_next");
        assertToast(d, R.string.error_kyc_value_invalid_format, "^[0-9]{6}/[0-9]{2}/[0-9]$");

        d.run("click btn_back", "click update_address", "text tx_reference 0977654321", "text tx_address1 Plot 5",
                "text tx_region Lusaka", "text tx_postcode 10101", "click tx_next");
        // Only the customer PIN is missing, so the form stays on that field.
        assertToast(d, R.string.error_customer_pin_required);
        assertTrue(shown(d, "tx_customer_pin"));
    }

    @Test public void completeAndFailedScreensButtons() {
        AppDriver d = onPage(AGENT);
        // An unknown reference leads to the failure screen.
        d.run("click find_transaction", "text tx_reference TX99999999");
        confirm(d);
        assertEquals("Transaction TX99999999 was not found for account 20000011", text(d, "txt_confirm_output"));

        // Try again reopens the confirmation with the previous reference, so only the PIN is
        // typed.
        d.run("click view_transaction_try_again");
        assertEquals("TX99999999", text(d, "tx_value"));
        d.run("text txt_pin 1234", "click tx_confirm");
        awaitView(d, "view_transaction_try_again");
        d.run("click view_do_another_payment", "text tx_reference TX10000008");
        confirm(d);
        // A successful find offers a link to the transaction history.
        assertTrue(shown(d, "view_added_transaction_history"));

        // the list of the agent account (2003) that ran it, the found transaction among them
        d.run("click view_added_transaction_history");
        assertTrue(shown(d, "days_spinner"));
        ListView list = (ListView) d.view("list");
        boolean found = false;
        for (int i = 0; i < list.getCount(); i++) {
            TransactionHistory row = (TransactionHistory) list.getItemAtPosition(i);
            // 2003 is the internal ID of agent account 20000011. Every row must belong to it.
            assertEquals(2003L, (long) row.getAccountID());
            // The |= keeps found true once any row matches.
            found |= row.getTransactionReference().equals("TX10000008");
        }
        assertTrue(found);

        // Back returns to the result screen, and another payment refills the last reference.
        d.run("back", "click view_do_another_payment");
        assertEquals("TX10000008", text(d, "tx_reference"));
    }

    @Test public void scannedPersonQrFillsTheCustomerForm() {
        // The QR is built by the same QRFormatter that the app uses, from a person and a customer
        // account.
        Account account = new Account();
        account.AccountReference = "10000106";
        account.Type = "CUSTOMER";
        account.Currency = "ZMW";
        account.PrimaryCLI = "260977654321";
        Person mary = new Person();
        mary.Firstname = "Mary";
        mary.Lastname = "Phiri";

        AppDriver d = onPage(AGENT);
        d.run("click modify_customer", "click btn_qr_code");
        assertTrue(d.await(ScannerActivity.class, 5000) instanceof ScannerActivity);
        d.run("scan " + QRFormatter.GetQR(account, mary));
        assertTrue(d.top() instanceof MainActivity);
        // The scanned 260977654321 fills the field without 260, as 977654321.
        assertEquals("977654321", text(d, "tx_reference"));
        assertEquals("Mary", text(d, "tx_firstname"));
        assertEquals("Phiri", text(d, "tx_lastname"));

        // a payment QR is refused and leaves the form as it was
        d.run("click btn_qr_code");
        d.await(ScannerActivity.class, 5000);
        // A payment QR for the same account is refused.
        d.run("scan " + QRFormatter.GetTransactionQR("PA", account, "5000"));
        assertToast(d, R.string.error_transactional_qr);
        assertEquals("Mary", text(d, "tx_firstname"));
    }

    @Test public void pickedContactFillsTheCustomerForm() {
        AppDriver d = onPage(AGENT);
        // The contact command turns underscores into spaces in the name and takes the rest of the
        // line as the number. This gives one local number written with spaces, one with +260 and
        // one with +44.
        d.run("contact Mary_Phiri 097 765 4321", "contact Abel_Tembo +260966111000", "contact Uncle_Ben +441234567890");
        d.run("click modify_customer", "click btn_contact_list");
        assertTrue(d.await(ContactsActivity.class, 5000) instanceof ContactsActivity);
        // only local numbers are listed; a search that finds nobody, then Back, leaves the form as it was
        assertEquals(2, ((ListView) d.view("list")).getCount());
        d.run("text edit_search ben");
        assertEquals(0, ((ListView) d.view("list")).getCount());
        d.run("click btn_back");
        assertTrue(d.top() instanceof MainActivity);
        // Backing out of the picker leaves the reference empty.
        assertEquals("", text(d, "tx_reference"));

        d.run("click btn_contact_list", "text edit_search phiri");
        assertEquals(1, ((ListView) d.view("list")).getCount());
        assertEquals("Mary Phiri", text(d, "txt_name"));
        d.run("item list 0");
        assertTrue(d.top() instanceof MainActivity);
        // 097 765 4321 is filled in without its spaces and leading 0.
        assertEquals("977654321", text(d, "tx_reference"));
        assertEquals("Mary", text(d, "tx_firstname"));
        assertEquals("Phiri", text(d, "tx_lastname"));
    }

    @Test public void internationalButtonShowsItsNotice() {
        AppDriver d = onPage(CUSTOMER);
        d.run("click international");
        assertEquals("This feature is coming soon", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(d, "sendmoney"));
        // The notice opens no confirmation screen.
        assertFalse(shown(d, "txt_pin"));
    }
}
