// Replacement of the wallet service that the app's APIManager calls, written for this project
// (test code, not part of the app): the data and the rules. WalletServer is its HTTP side.
// Loads stubs/wallet-data.json, keeps every change in memory and computes each reply from the
// kept data: logins and tokens, customers, accounts, transactions, the configuration lists.
package walletserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class Wallet {

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    /** A refused transaction: its message is the reason shown to the user. */
    private static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /** One recorded transaction. from/to are accounts; null for the biller side of a bill payment. */
    private static final class Tx {
        long no;
        String ref, op, identifier, type, description, currency;
        String status = "COMPLETE", parentRef = "", externalRef = "";
        JSONObject from, to, agent;
        long amount, fee, commission, time;
    }

    private static final class Session {
        long customerId, expiry;
    }

    private static final long HOUR = 3600_000L;
    private static final String NAME_PATTERN = "^[A-Za-z' -]+$";

    private final JSONObject data;
    private final List<JSONObject> customers = new ArrayList<>();
    private final List<JSONObject> accounts = new ArrayList<>();
    private final List<Tx> txs = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, JSONObject> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Wallet(JSONObject data) throws JSONException {
        this.data = data;
        for (int i = 0; i < data.getJSONArray("Customers").length(); i++) customers.add(data.getJSONArray("Customers").getJSONObject(i));
        for (int i = 0; i < data.getJSONArray("Accounts").length(); i++) accounts.add(data.getJSONArray("Accounts").getJSONObject(i));

        // The history is carried out like any transaction, back-dated, so balances and records agree.
        JSONArray history = data.optJSONArray("History");
        long now = System.currentTimeMillis();
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject h = history.getJSONObject(i);
            JSONObject acc = account(h.getLong("AccountID"));
            Reply r = run(acc, null, h.getJSONArray("parameters"), acc.getString("Currency"), now - h.getLong("HoursAgo") * HOUR);
            if (!new JSONObject(r.body).getString("status").equals("SUCCESS"))
                throw new IllegalStateException("History entry " + i + ": " + r.body);
        }
    }

    synchronized Reply handle(String path, String authorization, JSONObject req) throws JSONException {
        switch (path) {
            case "authenticateuser": return login(req);
            case "loadsystemsettings":
            case "loadmappoints":
            case "gettranslations":
            case "getbillproducts":
            case "getallkyclistfull":
            case "getbillproductinputs":
                return configuration(path, req);
            case "getcustomerinfo":
            case "getaccountlist":
            case "coretransaction":
            case "gettransaction":
            case "messagingregistration":
                return gated(path, authorization, req);
            default:
                return error(404, "Unknown endpoint " + path);
        }
    }

    // ---- public calls ----

    private boolean keyIsValid(JSONObject req) throws JSONException {
        return data.getString("ApiKey").equals(req.optString("api_key")) && data.getString("ApiSecret").equals(req.optString("api_secret"));
    }

    private Reply login(JSONObject req) throws JSONException {
        if (!keyIsValid(req)) return new Reply(401, new JSONObject().put("StatusCode", "Invalid API key"));
        JSONObject customer = null;
        for (JSONObject c : customers)
            if (c.getString("UniqueReference").equalsIgnoreCase(req.optString("uniqueid").trim())) customer = c;
        if (customer == null || !customer.getString("Password").equals(req.optString("password"))
                || !customer.getString("Pin").equals(req.optString("pin")))
            return new Reply(401, new JSONObject().put("StatusCode", "Invalid credentials"));

        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        Session s = new Session();
        s.customerId = customer.getLong("ID");
        s.expiry = System.currentTimeMillis() + data.optLong("TokenHours", 8) * HOUR;
        sessions.put(token.toString(), s);

        return new Reply(200, new JSONObject().put("StatusCode", "OK").put("AccessToken", token.toString())
                .put("CustomerID", s.customerId).put("Expiry", format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), s.expiry)));
    }

    private Reply configuration(String path, JSONObject req) throws JSONException {
        if (!keyIsValid(req)) return error(401, "Invalid API key");
        switch (path) {
            case "loadsystemsettings":
                JSONObject reply = new JSONObject().put("Configuration", data.getJSONObject("Configuration"));
                for (String list : new String[]{"CurrencyInfo", "GenderISO", "AddressTypes", "KYCInfo", "ProductInputs"})
                    reply.put(list, data.getJSONArray(list));
                return new Reply(200, reply);
            case "loadmappoints":
                return new Reply(200, data.getJSONArray("MapPoints"));
            case "gettranslations":
                JSONArray translations = new JSONArray();
                JSONObject values = data.getJSONObject("Translations");
                for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    translations.put(new JSONObject().put("ResourceKey", key).put("Language", "EN").put("Value", values.getString(key)));
                }
                return new Reply(200, translations);
            case "getbillproducts":
                String type = req.optString("type", "ALL");
                JSONArray products = new JSONArray();
                for (int i = 0; i < data.getJSONArray("Products").length(); i++) {
                    JSONObject p = data.getJSONArray("Products").getJSONObject(i);
                    if (type.equals("ALL") || type.equals(p.getString("ProductType"))) products.put(p);
                }
                return new Reply(200, products);
            case "getallkyclistfull":
                return new Reply(200, data.getJSONArray("KYCInfo"));
            default:
                return new Reply(200, data.getJSONArray("ProductInputs"));
        }
    }

    // ---- token-gated calls ----

    private Reply gated(String path, String authorization, JSONObject req) throws JSONException {
        String token = authorization == null ? "" : authorization.trim();
        if (token.toLowerCase(Locale.ROOT).startsWith("bearer ")) token = token.substring(7).trim();
        Session s = sessions.get(token);
        if (s != null && s.expiry < System.currentTimeMillis()) {
            sessions.remove(token);
            s = null;
        }
        if (s == null) return error(401, "Missing, unknown or expired token");
        if (req.has("customerID") && req.optLong("customerID") != s.customerId)
            return error(401, "The token does not belong to customer " + req.optString("customerID"));
        JSONObject customer = customer(s.customerId);

        switch (path) {
            case "getcustomerinfo":
                JSONObject info = new JSONObject();
                for (String key : new String[]{"ID", "UniqueReference", "Type", "Title", "FirstName", "MiddleName", "LastName", "DateOfBirth", "Organisation"})
                    info.put(key, customer.get(key));
                info.put("GenderText", translation("Gender." + customer.getLong("GenderISO")));
                for (String key : new String[]{"GenderISO", "EmailAddress", "PrimaryMobile", "JobTitle", "Language"})
                    info.put(key, customer.get(key));
                return new Reply(200, info);
            case "getaccountlist":
                JSONArray list = new JSONArray();
                for (JSONObject a : accounts) if (a.getLong("CustomerID") == s.customerId) list.put(a);
                return new Reply(200, list);
            case "gettransaction":
                return new Reply(200, transactions(s.customerId, req));
            case "messagingregistration":
                devices.put(s.customerId, req);
                return new Reply(200, new JSONObject().put("result", "OK").put("registered", req.optBoolean("register", true)));
            default:
                JSONObject acc = account(req.optLong("accountID"));
                if (acc == null || acc.getLong("CustomerID") != s.customerId) return failed("Unknown account " + req.optString("accountID"));
                return run(acc, req.optString("pin"), req.optJSONArray("parameters"), req.optString("currency", acc.getString("Currency")), System.currentTimeMillis());
        }
    }

    private JSONArray transactions(long customerId, JSONObject req) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONObject acc = account(req.optLong("accountID"));
        if (acc == null || acc.getLong("CustomerID") != customerId) return rows;
        long since = System.currentTimeMillis() - req.optLong("days", 180) * 24 * HOUR;
        int limit = req.optInt("recordlimit", 100);
        for (int i = txs.size() - 1; i >= 0 && rows.length() < limit; i--) {
            Tx t = txs.get(i);
            if (t.time < since || (t.from != acc && t.to != acc)) continue;
            boolean debit = t.from == acc;
            long amount = debit ? t.amount + t.fee : t.amount;
            rows.put(new JSONObject()
                    .put("ID", t.no * 2 + (debit ? 0 : 1))
                    .put("AccountID", acc.getLong("ID"))
                    .put("CustomerID", customerId)
                    .put("Type", t.type)
                    .put("Direction", debit ? (amount > 0 ? "DEBIT" : "NONE") : "CREDIT")
                    .put("TransactionRef", t.ref)
                    .put("ParentRef", t.parentRef)
                    .put("ExternalRef", t.externalRef)
                    .put("Status", t.status)
                    .put("FromCurrency", t.currency)
                    .put("FromMathBalance", amount)
                    .put("ToCurrency", t.currency)
                    .put("ToMathBalance", amount)
                    .put("HasExchange", false)
                    .put("ExchangeRate", 1.0)
                    .put("Identifier", t.identifier)
                    .put("TxDescription", t.description)
                    .put("TransactionTime", format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), t.time))
                    .put("Created", format("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault(), t.time)));
        }
        return rows;
    }

    // ---- coretransaction ----

    /** Carries out one command for account acc. pin null = no PIN check (the history at start). */
    private Reply run(JSONObject acc, String pin, JSONArray parameters, String currency, long time) throws JSONException {
        try {
            need(parameters != null && parameters.length() > 0, "No command was sent");
            String command = parameters.getString(0);
            String[] v = new String[parameters.length() - 1];
            for (int i = 0; i < v.length; i++) v[i] = parameters.getString(i + 1).trim();

            JSONObject customer = customer(acc.getLong("CustomerID"));
            need(pin == null || customer.getString("Pin").equals(pin), "Incorrect PIN");
            need(acc.getBoolean("Active"), "Account " + acc.getString("AccountRefShort") + " is not active");
            String type = acc.getString("Type");
            need(command.length() > 1 && command.charAt(0) == type.charAt(0), "Command " + command + " is not available for a " + type.toLowerCase(Locale.ROOT) + " account");
            String op = command.substring(1);
            // Payments, transfers and refunds move the account's own currency; bill pay checks the product's.
            boolean moves = op.startsWith("P") || op.startsWith("T") || op.equals("XR");
            need(!moves || currency.equals(acc.getString("Currency")), "Currency " + currency + " is not accepted by account " + acc.getString("AccountRefShort"));

            switch (op) {
                case "PC": return pay(command, acc, customerAccount(arg(v, 0)), amount(arg(v, 1)), "", time);
                case "PA": return pay(command, acc, accountByRef(arg(v, 0), "AGENT"), amount(arg(v, 1)), "", time);
                case "PM": return pay(command, acc, accountByRef(arg(v, 0), "MERCHANT"), amount(arg(v, 1)), "", time);
                case "PMT": return pay(command, acc, accountByRef(arg(v, 0), "MERCHANT"), amount(arg(v, 2)), arg(v, 1), time);
                case "BP": return billPay(command, acc, v, currency, time);
                case "CC":
                case "FC": return check(op, acc, arg(v, 0), arg(v, 1));
                case "XC": return find(acc, arg(v, 0));
                case "XR": return refund(command, acc, arg(v, 0), time);
                case "RC":
                case "UC":
                case "UKC":
                case "UCA": return customerService(command, acc, v, time);
                default:
                    if (op.length() == 3 && (op.startsWith("TB") || op.startsWith("TA"))) return transfer(command, acc, v, time);
                    throw new Failure("Unknown command " + command);
            }
        } catch (Failure f) {
            return failed(f.getMessage());
        }
    }

    /** PC, PA, PM, PMT: a payment from one account to another, found by mobile (PC) or ref. */
    private Reply pay(String command, JSONObject from, JSONObject to, long amount, String till, long time) throws JSONException, Failure {
        need(to != from, "You cannot pay an account to itself");
        need(to.getBoolean("Active"), "Account " + to.getString("AccountRefShort") + " is not active");
        need(to.getString("Currency").equals(from.getString("Currency")), "Account " + to.getString("AccountRefShort") + " holds another currency");
        String op = command.substring(1);
        boolean agentPays = from.getString("Type").equals("AGENT");
        boolean cashIn = op.equals("PC") && agentPays, cashOut = op.equals("PA") && !agentPays;
        long fee = agentPays ? 0 : fee(amount);
        debit(from, amount + fee);
        credit(to, amount);

        String type, description, done;
        if (op.equals("PC")) {
            type = cashIn ? "DEPOSIT" : "SEND MONEY";
            description = (cashIn ? "Deposit to " : "Send money to ") + holder(to);
            done = (cashIn ? "Deposited " : "Sent ") + money(amount) + " to ";
        } else if (op.equals("PA")) {
            type = cashOut ? "WITHDRAWAL" : "AGENT PAYMENT";
            description = (cashOut ? "Withdraw at " : "Pay agent ") + holder(to);
            done = cashOut ? "Withdrew " + money(amount) + " at " : "Paid " + money(amount) + " to ";
        } else {
            type = "BUY GOODS";
            description = "Buy goods at " + holder(to) + (till.isEmpty() ? "" : ", till " + till);
            done = "Paid " + money(amount) + " to ";
        }
        Tx t = record(op, prefix(from) + "2" + prefix(to) + (till.isEmpty() ? "" : "T"), type, description, from, to, amount, time);
        t.fee = fee;
        t.externalRef = till;
        if (cashIn || cashOut) {
            t.agent = cashIn ? from : to;
            t.commission = percent(amount, "AgentCommissionPercent");
        }
        String shown = op.equals("PC") ? to.getString("PrimaryCLI") : to.getString("AccountRefShort");
        return success(t, done + holder(to) + " (" + shown + ")" + (till.isEmpty() ? "" : ", till " + till) + "."
                + (fee > 0 ? " Fee " + money(fee) + "." : "") + (t.commission > 0 ? " Commission earned " + money(t.commission) + "." : "")
                + " New balance " + money(from.getLong("MathBalance")) + ".", shown);
    }

    private Reply billPay(String command, JSONObject acc, String[] v, String currency, long time) throws JSONException, Failure {
        JSONObject product = null;
        for (int i = 0; i < data.getJSONArray("Products").length(); i++) {
            JSONObject p = data.getJSONArray("Products").getJSONObject(i);
            if (p.getString("ProductIdentifier").equals(arg(v, 0)) && p.optBoolean("Active") && p.getString("TargetType").equals(acc.getString("Type"))) product = p;
        }
        need(product != null, "Unknown product " + arg(v, 0));
        need(currency.equals(product.getString("Currency")) && currency.equals(acc.getString("Currency")), "Currency " + currency + " is not accepted for " + name(product));

        JSONArray inputs = list(product, "InputParameters");
        StringBuilder refs = new StringBuilder();
        for (int i = 0; i < inputs.length(); i++) {
            String value = arg(v, 1 + i);
            String regex = inputRegex(inputs.getString(i));
            need(!value.isEmpty() && (regex.isEmpty() || value.matches(regex)), "Invalid " + translation("ProductInputType." + inputs.getString(i)) + ": " + value);
            refs.append(refs.length() > 0 ? " " : "").append(value);
        }
        long amount;
        if (product.getString("RateType").equals("VARIABLE")) {
            amount = amount(arg(v, 1 + inputs.length()));
            JSONArray valid = list(product, "ValidAmounts");
            boolean allowed = valid.length() == 0;
            for (int i = 0; i < valid.length(); i++) allowed |= valid.getLong(i) == amount;
            need(allowed, "Amount " + money(amount) + " is not offered for " + name(product));
        } else {
            amount = product.getLong("Cost");
        }
        boolean agentPays = acc.getString("Type").equals("AGENT");
        long fee = agentPays ? 0 : fee(amount);
        debit(acc, amount + fee);

        // Identifier codes the app has icons for; other bills go by their product id.
        String p = prefix(acc);
        String identifier = product.getString("Description").equals("AIRTIME") ? p + "BPP"
                : product.getString("ProductType").equals("ATM") ? p + "ATM"
                : product.getString("ProductType").equals("BANKING") ? p + "TAB"
                : product.getString("ProductIdentifier");
        Tx t = record("BP", identifier, product.getString("ProductType"), name(product) + " " + refs, acc, null, amount, time);
        t.fee = fee;
        t.externalRef = refs.toString();
        return success(t, "Paid " + money(amount) + " for " + name(product) + " (" + refs + ")." + (fee > 0 ? " Fee " + money(fee) + "." : "")
                + " New balance " + money(acc.getLong("MathBalance")) + ".", refs.toString());
    }

    private Reply transfer(String command, JSONObject from, String[] v, long time) throws JSONException, Failure {
        boolean whole = command.charAt(2) == 'B';
        char y = command.charAt(3);
        JSONObject to = null;
        for (JSONObject a : accounts) if (a.getString("AccountRefShort").equals(arg(v, 0))) to = a;
        need(to != null && to.getLong("CustomerID") == from.getLong("CustomerID"), "Account " + arg(v, 0) + " is not one of your accounts");
        need(to != from, "Choose another account to transfer to");
        need(to.getBoolean("Active"), "Account " + to.getString("AccountRefShort") + " is not active");
        need(to.getString("Type").charAt(0) == (y == 'P' ? 'C' : y), "Account " + to.getString("AccountRefShort") + " is not a " + (y == 'P' ? "customer" : y == 'A' ? "agent" : "merchant") + " account");
        need(to.getString("Currency").equals(from.getString("Currency")), "Account " + to.getString("AccountRefShort") + " holds another currency");
        long amount = whole ? from.getLong("MathBalance") : amount(arg(v, 1));
        need(amount > 0, "There is no balance to transfer");
        debit(from, amount);
        credit(to, amount);
        String identifier = y == 'P' ? command : command.substring(0, 3) + "P" + y;
        Tx t = record(command.substring(1), identifier, "TRANSFER", "Transfer from " + from.getString("AccountRefShort") + " to " + to.getString("AccountRefShort"), from, to, amount, time);
        return success(t, "Transferred " + money(amount) + " from " + from.getString("AccountRefShort") + " to " + to.getString("AccountRefShort")
                + ". New balance " + money(from.getLong("MathBalance")) + ".", to.getString("AccountRefShort"));
    }

    private Reply check(String op, JSONObject acc, String start, String end) throws JSONException, Failure {
        long from = day(start, "start date"), to = day(end, "end date") + 24 * HOUR;
        need(from < to, "The end date is before the start date");
        long sum = 0;
        int count = 0;
        for (Tx t : txs) {
            if (t.time < from || t.time >= to) continue;
            long value = op.equals("CC") ? (t.agent == acc ? t.commission : 0) : (t.from == acc ? t.fee : 0);
            if (value > 0) {
                sum += value;
                count++;
            }
        }
        String period = " from " + start.substring(0, 2) + "/" + start.substring(2, 4) + "/" + start.substring(4) + " to " + end.substring(0, 2) + "/" + end.substring(2, 4) + "/" + end.substring(4);
        return success(null, (op.equals("CC") ? "Commission earned" : "Fees paid") + " by " + acc.getString("AccountRefShort") + period + ": " + money(sum)
                + " on " + count + " transaction" + (count == 1 ? "" : "s") + ".", "");
    }

    private Reply find(JSONObject acc, String ref) throws JSONException, Failure {
        Tx t = tx(ref);
        need(t != null && (t.from == acc || t.to == acc), "Transaction " + ref + " was not found for account " + acc.getString("AccountRefShort"));
        String text = t.ref + ": " + t.description + ", " + money(t.amount)
                + (t.from != null ? " from " + holder(t.from) + " (" + t.from.getString("AccountRefShort") + ")" : "")
                + (t.to != null ? " to " + holder(t.to) + " (" + t.to.getString("AccountRefShort") + ")" : "")
                + (t.fee > 0 ? ", fee " + money(t.fee) : "") + (t.commission > 0 ? ", commission " + money(t.commission) : "")
                + ", " + format("dd/MM/yyyy HH:mm", TimeZone.getDefault(), t.time) + ", " + translation("TxStatus." + t.status) + ".";
        return success(t, text, "");
    }

    private Reply refund(String command, JSONObject acc, String ref, long time) throws JSONException, Failure {
        Tx original = tx(ref);
        need(original != null && original.to == acc && original.from != null && original.op.startsWith("P"), "No payment " + ref + " was received by account " + acc.getString("AccountRefShort"));
        need(original.status.equals("COMPLETE"), "Payment " + ref + " has already been refunded");
        debit(acc, original.amount);
        credit(original.from, original.amount);
        original.status = "REFUNDED";
        Tx t = record("XR", command.charAt(0) + "TXR", "REFUND", "Refund of " + original.ref + " to " + holder(original.from), acc, original.from, original.amount, time);
        t.parentRef = original.ref;
        return success(t, "Refunded " + money(original.amount) + " of payment " + original.ref + " to " + holder(original.from) + " (" + original.from.getString("AccountRefShort")
                + "). New balance " + money(acc.getLong("MathBalance")) + ".", original.from.getString("AccountRefShort"));
    }

    /** ARC, AUC, AUKC, AUCA: an agent registers or updates a customer found by mobile number. */
    private Reply customerService(String command, JSONObject agent, String[] v, long time) throws JSONException, Failure {
        need(agent.getString("Type").equals("AGENT"), "Only agents can register or update customers");
        String mobile = arg(v, 0);
        JSONObject customer = null;
        for (JSONObject c : customers) if (c.getString("PrimaryMobile").equals(mobile)) customer = c;
        String text;
        switch (command) {
            case "ARC": {
                checkMobile(mobile);
                need(customer == null, "Mobile " + mobile + " is already registered");
                customer = new JSONObject();
                long id = 1;
                for (JSONObject c : customers) id = Math.max(id, c.getLong("ID") + 1);
                String password = randomText("abcdefghjkmnpqrstuvwxyz23456789", 8), pin = randomText("0123456789", 4);
                customer.put("ID", id).put("UniqueReference", "CU" + id).put("Password", password).put("Pin", pin).put("Type", "CUSTOMER")
                        .put("Title", "").put("MiddleName", "").put("Organisation", "").put("EmailAddress", "").put("PrimaryMobile", mobile)
                        .put("JobTitle", "").put("Language", "EN").put("KYC", new JSONArray()).put("Addresses", new JSONArray());
                details(customer, v);
                customers.add(customer);
                JSONObject acc = newAccount(customer);
                Tx t = record("RC", "ARC", "CUSTOMER", "Registered " + fullName(customer) + " " + mobile, agent, null, 0, time);
                t.externalRef = mobile;
                return success(t, "Registered " + fullName(customer) + " (" + mobile + ") as customer " + customer.getString("UniqueReference") + " with wallet "
                        + acc.getString("AccountRefShort") + ". Login password " + password + ", PIN " + pin + ".", mobile);
            }
            case "AUC":
                need(customer != null, "No customer is registered with mobile " + mobile);
                need(customer.getString("Pin").equals(arg(v, 8)), "Incorrect customer PIN");
                details(customer, v);
                text = "Updated the details of " + fullName(customer) + " (" + mobile + ").";
                break;
            case "AUKC":
                need(customer != null, "No customer is registered with mobile " + mobile);
                need(customer.getString("Pin").equals(arg(v, 4)), "Incorrect customer PIN");
                JSONObject kyc = kyc(customer, arg(v, 1), arg(v, 2), arg(v, 3));
                text = "Updated " + translation("KYCDefinition." + kyc.getString("RawName")) + " of " + fullName(customer) + " (" + mobile + ").";
                break;
            default: // AUCA
                need(customer != null, "No customer is registered with mobile " + mobile);
                need(customer.getString("Pin").equals(arg(v, 7)), "Incorrect customer PIN");
                text = "Updated the " + translation("AddressType." + address(customer, v)).toLowerCase(Locale.ROOT) + " address of " + fullName(customer) + " (" + mobile + ").";
        }
        Tx t = record(command.substring(1), command, "CUSTOMER", text, agent, null, 0, time);
        t.externalRef = mobile;
        return success(t, text, mobile);
    }

    /** firstName, lastName, genderID, DOB, kycTypeID, kycValue, expiry at v[1..7]. */
    private void details(JSONObject customer, String[] v) throws JSONException, Failure {
        need(arg(v, 1).matches(NAME_PATTERN) && arg(v, 2).matches(NAME_PATTERN), "Invalid name");
        need(byId("GenderISO", arg(v, 3)) != null, "Unknown gender " + arg(v, 3));
        long dob = day(arg(v, 4), "date of birth");
        need(dob < System.currentTimeMillis(), "The date of birth is in the future");
        kyc(customer, arg(v, 5), arg(v, 6), arg(v, 7));
        customer.put("FirstName", arg(v, 1)).put("LastName", arg(v, 2)).put("GenderISO", Long.parseLong(arg(v, 3)))
                .put("DateOfBirth", format("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault(), dob));
    }

    private JSONObject kyc(JSONObject customer, String typeId, String value, String expiry) throws JSONException, Failure {
        JSONObject type = byId("KYCInfo", typeId);
        need(type != null, "Unknown KYC type " + typeId);
        String name = translation("KYCDefinition." + type.getString("RawName"));
        need(!value.isEmpty() && (type.getString("RegEx").isEmpty() || value.matches(type.getString("RegEx"))), "Invalid " + name + " number " + value);
        if (type.getBoolean("Expires")) {
            need(!expiry.isEmpty(), "The expiry date of the " + name + " is required");
            need(day(expiry, "expiry date") > System.currentTimeMillis(), "The " + name + " has expired");
        } else {
            expiry = "";
        }
        JSONArray list = customer.getJSONArray("KYC");
        for (int i = list.length() - 1; i >= 0; i--) if (list.getJSONObject(i).getLong("ID") == type.getLong("ID")) list.remove(i);
        list.put(new JSONObject().put("ID", type.getLong("ID")).put("Value", value).put("Expiry", expiry));
        return type;
    }

    /** addressType, address1, address2, region, postcode, "lat|lng" or "" at v[1..6]. */
    private String address(JSONObject customer, String[] v) throws JSONException, Failure {
        String type = arg(v, 1);
        boolean known = false;
        for (int i = 0; i < data.getJSONArray("AddressTypes").length(); i++) known |= data.getJSONArray("AddressTypes").getJSONObject(i).getString("RawName").equals(type);
        need(known, "Unknown address type " + type);
        need(!arg(v, 2).isEmpty() && !arg(v, 4).isEmpty(), "The address and region are required");
        String location = arg(v, 6);
        if (!location.isEmpty()) {
            String[] parts = location.split("\\|");
            try {
                need(parts.length == 2 && Math.abs(Double.parseDouble(parts[0])) <= 90 && Math.abs(Double.parseDouble(parts[1])) <= 180, "Invalid location " + location);
            } catch (NumberFormatException e) {
                throw new Failure("Invalid location " + location);
            }
        }
        JSONArray list = customer.getJSONArray("Addresses");
        for (int i = list.length() - 1; i >= 0; i--) if (list.getJSONObject(i).getString("AddressType").equals(type)) list.remove(i);
        list.put(new JSONObject().put("AddressType", type).put("Address1", arg(v, 2)).put("Address2", arg(v, 3)).put("Region", arg(v, 4))
                .put("Postcode", arg(v, 5)).put("Location", location));
        return type;
    }

    private JSONObject newAccount(JSONObject customer) throws JSONException {
        // Next free number below the customer range, with the app's check digit (weights 1,3,1,3...).
        long body = 1000000;
        for (JSONObject a : accounts) if (a.getString("AccountRefShort").startsWith("1")) body = Math.max(body, Long.parseLong(a.getString("AccountRefShort")) / 10 + 1);
        String digits = body + "0";
        if (digits.length() % 2 == 0) digits = "0" + digits;
        int sum = 0;
        for (int i = 0; i < digits.length() - 1; i++) sum += (digits.charAt(i) - '0') * ((i & 1) == 1 ? 3 : 1);
        String ref = body + "" + (sum % 10 > 0 ? 10 - sum % 10 : 0);
        long id = 1;
        for (JSONObject a : accounts) id = Math.max(id, a.getLong("ID") + 1);
        JSONObject acc = new JSONObject().put("ID", id).put("CustomerID", customer.getLong("ID"))
                .put("AccountRef", "ZM00WALLET" + String.format("%013d", Long.parseLong(ref))).put("AccountRefShort", ref)
                .put("Currency", data.getJSONObject("Configuration").getString("DefaultCurrency")).put("Type", "CUSTOMER")
                .put("Description", "Main wallet").put("PrimaryCLI", customer.getString("PrimaryMobile")).put("Active", true)
                .put("MathBalance", 0).put("PendingBalance", 0);
        accounts.add(acc);
        return acc;
    }

    // ---- helpers ----

    private Tx record(String op, String identifier, String type, String description, JSONObject from, JSONObject to, long amount, long time) throws JSONException {
        Tx t = new Tx();
        t.no = txs.size() + 1;
        String ref;
        long n = 10000000 + t.no;
        do ref = "TX" + n++; while (tx(ref) != null);
        t.ref = ref;
        t.op = op;
        t.identifier = identifier;
        t.type = type;
        t.description = description;
        t.from = from;
        t.to = to;
        t.amount = amount;
        t.currency = (from != null ? from : to).getString("Currency");
        t.time = time;
        txs.add(t);
        return t;
    }

    private Tx tx(String ref) {
        for (Tx t : txs) if (t.ref.equalsIgnoreCase(ref)) return t;
        return null;
    }

    private void debit(JSONObject acc, long amount) throws JSONException, Failure {
        need(acc.getLong("MathBalance") >= amount, "Insufficient funds: " + money(amount) + " needed, balance " + money(acc.getLong("MathBalance")));
        acc.put("MathBalance", acc.getLong("MathBalance") - amount);
    }

    private void credit(JSONObject acc, long amount) throws JSONException {
        acc.put("MathBalance", acc.getLong("MathBalance") + amount);
    }

    private long fee(long amount) throws JSONException {
        return Math.max(data.getJSONObject("Charges").optLong("MinimumFee", 0), percent(amount, "FeePercent"));
    }

    private long percent(long amount, String rate) throws JSONException {
        return Math.round(amount * data.getJSONObject("Charges").optDouble(rate, 0) / 100.0);
    }

    private JSONObject customerAccount(String mobile) throws JSONException, Failure {
        for (JSONObject c : customers) {
            if (!c.getString("PrimaryMobile").equals(mobile)) continue;
            for (JSONObject a : accounts)
                if (a.getLong("CustomerID") == c.getLong("ID") && a.getString("Type").equals("CUSTOMER") && a.getBoolean("Active")) return a;
            throw new Failure("The customer with mobile " + mobile + " has no active wallet");
        }
        throw new Failure("No customer is registered with mobile " + mobile);
    }

    private JSONObject accountByRef(String ref, String type) throws JSONException, Failure {
        for (JSONObject a : accounts)
            if (a.getString("AccountRefShort").equals(ref) || a.getString("AccountRef").equals(ref)) {
                need(a.getString("Type").equals(type), "Account " + ref + " is not " + (type.equals("AGENT") ? "an agent" : "a merchant"));
                return a;
            }
        throw new Failure("Unknown " + type.toLowerCase(Locale.ROOT) + " account " + ref);
    }

    private JSONObject account(long id) throws JSONException {
        for (JSONObject a : accounts) if (a.getLong("ID") == id) return a;
        return null;
    }

    private JSONObject customer(long id) throws JSONException {
        for (JSONObject c : customers) if (c.getLong("ID") == id) return c;
        return null;
    }

    private JSONObject byId(String list, String id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("ID").equals(id)) return items.getJSONObject(i);
        return null;
    }

    private String inputRegex(String rawName) throws JSONException {
        JSONArray inputs = data.getJSONArray("ProductInputs");
        for (int i = 0; i < inputs.length(); i++) if (inputs.getJSONObject(i).getString("RawName").equals(rawName)) return inputs.getJSONObject(i).getString("RegEx");
        return "";
    }

    /** An array that the data file may also hold as JSON text. */
    private static JSONArray list(JSONObject o, String key) throws JSONException {
        Object value = o.get(key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
    }

    private void checkMobile(String mobile) throws JSONException, Failure {
        JSONObject settings = data.getJSONObject("Configuration");
        String code = settings.getString("CountryCode");
        boolean prefixOk = false;
        for (String p : settings.getString("ValidMobilePrefixes").split("\\|")) prefixOk |= mobile.startsWith(code + p);
        need(mobile.matches("[0-9]+") && prefixOk && (!settings.getString("FixedLengthCLI").equals("1") || mobile.length() == settings.getInt("ValidCLILength")), "Invalid mobile number " + mobile);
    }

    private String holder(JSONObject acc) throws JSONException {
        JSONObject c = customer(acc.getLong("CustomerID"));
        return !acc.getString("Type").equals("CUSTOMER") && !c.getString("Organisation").isEmpty() ? c.getString("Organisation") : fullName(c);
    }

    private static String fullName(JSONObject c) throws JSONException {
        return c.getString("FirstName") + " " + c.getString("LastName");
    }

    private static String prefix(JSONObject acc) throws JSONException {
        return acc.getString("Type").substring(0, 1);
    }

    private String name(JSONObject product) throws JSONException {
        return translation("Product." + product.getString("ProductIdentifier"));
    }

    private String translation(String key) throws JSONException {
        return data.getJSONObject("Translations").optString(key, key);
    }

    private String money(long minor) throws JSONException {
        String iso = data.getJSONObject("Configuration").getString("DefaultCurrency");
        JSONArray currencies = data.getJSONArray("CurrencyInfo");
        JSONObject c = new JSONObject().put("Symbol", iso).put("Seperator", ".").put("MinorUnits", 2);
        for (int i = 0; i < currencies.length(); i++) if (currencies.getJSONObject(i).getString("ISOcode").equals(iso)) c = currencies.getJSONObject(i);
        int units = c.getInt("MinorUnits");
        long scale = (long) Math.pow(10, units), abs = Math.abs(minor);
        return (minor < 0 ? "-" : "") + c.getString("Symbol") + abs / scale + (units > 0 ? c.getString("Seperator") + String.format("%0" + units + "d", abs % scale) : "");
    }

    private static long amount(String text) throws Failure {
        need(text.matches("[0-9]{1,15}") && Long.parseLong(text) > 0, "Invalid amount " + text);
        return Long.parseLong(text);
    }

    /** A ddMMyyyy date as the start of that day, local time. */
    private static long day(String text, String what) throws Failure {
        SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy", Locale.ROOT);
        f.setLenient(false);
        try {
            need(text.matches("[0-9]{8}"), "Invalid " + what + " " + text);
            return f.parse(text).getTime();
        } catch (ParseException e) {
            throw new Failure("Invalid " + what + " " + text);
        }
    }

    private static String arg(String[] v, int i) throws Failure {
        need(i < v.length, "A value is missing");
        return v[i];
    }

    private static void need(boolean ok, String reason) throws Failure {
        if (!ok) throw new Failure(reason);
    }

    private String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String format(String pattern, TimeZone zone, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(zone);
        return f.format(new Date(time));
    }

    private static Reply success(Tx t, String text, String to) throws JSONException {
        JSONObject reply = new JSONObject().put("status", "SUCCESS");
        if (t != null) reply.put("initialTransactionID", t.ref);
        return new Reply(200, reply.put("messages", new JSONArray().put(new JSONObject().put("text", text)
                .put("sendDate", format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), t != null ? t.time : System.currentTimeMillis())).put("to", to))));
    }

    private static Reply failed(String reason) throws JSONException {
        return new Reply(200, new JSONObject().put("status", "FAILED").put("messages", new JSONArray().put(new JSONObject().put("text", reason)
                .put("sendDate", format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), System.currentTimeMillis())))));
    }

    static Reply error(int status, String message) throws JSONException {
        return new Reply(status, new JSONObject().put("error", status == 401 ? "Unauthorized" : "Error").put("message", message));
    }
}
