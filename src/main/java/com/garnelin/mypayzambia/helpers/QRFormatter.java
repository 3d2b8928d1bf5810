package com.garnelin.mypayzambia.helpers;

import android.net.Uri;

import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Person;
import com.garnelin.mypayzambia.models.QRtransaction;

import java.util.HashMap;

/**
 * The app's own QR text. One line: "MPZ1|P|key=value|..." for a person's account and
 * "MPZ1|T|key=value|..." for a transaction, values Uri-encoded.
 * Person keys: ref, typ, cur, iwan, cli, cid, uid, fn, ln, nm. Transaction keys: cmd, ref, typ,
 * cur, iwan, amt (minor units) and exp (expiry, epoch milliseconds).
 */
public class QRFormatter {

    private static final String PREFIX = "MPZ1";
    private static final String KIND_PERSON = "P";
    private static final String KIND_TRANSACTION = "T";

    /**
     * How long a transaction QR code can be used after it is drawn.
     */
    private static final long TRANSACTION_VALIDITY_MS = 10 * 60 * 1000L;

    public static String GetQR(Account account, Person person) {
        StringBuilder sb = new StringBuilder(PREFIX).append('|').append(KIND_PERSON);
        addAccount(sb, account);

        String cli = text(account.PrimaryCLI);
        if (cli.isEmpty() && person != null) cli = text(person.PrimaryMobile);
        add(sb, "cli", cli);

        if (person != null) {
            add(sb, "cid", person.ID == null ? "" : person.ID.toString());
            add(sb, "uid", person.UniqueReference);
            add(sb, "fn", person.Firstname);
            add(sb, "ln", person.Lastname);
            add(sb, "nm", person.GetFullName());
        }
        return sb.toString();
    }

    /**
     * amount is the amount as digits in minor units, as the money input gives it.
     */
    public static String GetTransactionQR(String command, Account account, String amount) {
        StringBuilder sb = new StringBuilder(PREFIX).append('|').append(KIND_TRANSACTION);
        add(sb, "cmd", command);
        addAccount(sb, account);
        add(sb, "amt", amount);
        add(sb, "exp", Long.toString(System.currentTimeMillis() + TRANSACTION_VALIDITY_MS));
        return sb.toString();
    }

    /**
     * Reads text written by GetQR or GetTransactionQR. Returns null for any other text.
     */
    public static QRtransaction findTransaction(String data) {
        if (data == null) return null;

        String[] parts = data.trim().split("\\|");
        if (parts.length < 2 || !parts[0].equals(PREFIX)) return null;
        if (!parts[1].equals(KIND_PERSON) && !parts[1].equals(KIND_TRANSACTION)) return null;

        HashMap<String, String> values = new HashMap<>();
        for (int i = 2; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 1) return null;
            values.put(parts[i].substring(0, eq), Uri.decode(parts[i].substring(eq + 1)));
        }

        QRtransaction tx = new QRtransaction();
        tx.AccountReference = get(values, "ref");
        tx.AccountType = get(values, "typ");
        tx.AccountCurrency = get(values, "cur");
        tx.IWAN = get(values, "iwan");

        try {
            if (parts[1].equals(KIND_TRANSACTION)) {
                tx.IsATransaction = true;
                tx.TxCommand = get(values, "cmd");
                tx.TxCurrency = tx.AccountCurrency;
                tx.TxAmount = Long.parseLong(get(values, "amt"));
                tx.Expired = System.currentTimeMillis() > Long.parseLong(get(values, "exp"));
            } else {
                tx.IsATransaction = false;
                tx.Expired = false;
                tx.PrimaryCLI = get(values, "cli");
                if (!get(values, "cid").isEmpty()) tx.CustomerID = Long.parseLong(get(values, "cid"));
                tx.UniqueReference = get(values, "uid");
                tx.Firstname = get(values, "fn");
                tx.Lastname = get(values, "ln");
                tx.FullName = get(values, "nm");
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return tx;
    }

    private static void addAccount(StringBuilder sb, Account account) {
        add(sb, "ref", account.AccountReference);
        add(sb, "typ", account.Type);
        add(sb, "cur", account.Currency);
        add(sb, "iwan", account.IWAN);
    }

    private static void add(StringBuilder sb, String key, String value) {
        sb.append('|').append(key).append('=').append(Uri.encode(text(value)));
    }

    private static String get(HashMap<String, String> values, String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
