/*
 * Sends the app's requests to one JSON API over a single shared asynchronous HTTP client and hands
 * each reply to one registered RequestDone listener. Every request method builds a JSON object,
 * wraps its text in single quotes, POSTs it to a path under Constants.API_BASE_URL, and in the
 * response handler parses the body and calls the matching hook, or onRequestFailed when the
 * transfer fails. Login stores the returned access token and its expiry in the app's private
 * SharedPreferences. The customer, account, transaction and device-registration calls put that
 * token into an Authorization header and first check TokenHasExpired, calling onTokenExpired
 * instead of sending when it reports true. The other calls send the API key and secret in the body
 * and need no token, and the listener must be set with setOperator before any request, since every
 * outcome goes through it.
 */
package com.garnelin.mypayzambia.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.garnelin.mypayzambia.helpers.Constants;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.messaging.AppSignatureHelper;
import com.garnelin.mypayzambia.models.Transaction;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance, because the constructor is private and ourInstance is created
 * eagerly, so all callers share one client, its headers, one date parser and one listener.
 */
public class APIManager {

    private static final String TAG = "API-MGR";
    /**
     * Preference key for the access token. Login writes the same key as a literal string rather
     * than through this constant, so the two must be changed together.
     */
    private static final String JWT_TOKEN = "_JWT_TOKEN";
    /**
     * Preference key for the token's expiry, stored as a long of milliseconds since the epoch,
     * parsed from the login reply.
     */
    private static final String JWT_EXPIRY = "_JWT_TOKEN_EXPIRY";
    /**
     * The one listener for every request's outcome. Each handler reads this field only when its
     * reply arrives, so replacing the listener also redirects replies to requests that are still
     * in flight.
     */
    private RequestDone operator;
    /**
     * Created when the class loads, so getInstance returns the same instance to every caller
     * without any locking.
     */
    private static APIManager ourInstance = new APIManager();
    /**
     * Parses the login reply's Expiry text. The constructor sets it to UTC, so the parsed instant
     * does not depend on the device's time zone.
     */
    private SimpleDateFormat txTimeFormat;

    public static APIManager getInstance() {
        return ourInstance;
    }

    /**
     * One client for all requests, so headers added by any method stay on this client and go out
     * with later requests. Each request runs in its own context over the client's shared one: the
     * HTTP library keeps a request's connection in its context, and requests run at the same time.
     */
    private AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // BasicHttpContext with a parent keeps its own attributes and falls back to the parent
            // for lookups, so per-request state stays separate while shared settings remain
            // visible.
            return super.sendRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    /**
     * Sets the client defaults once: every request uses a 30,000 ms (30 second) timeout and
     * carries an Accept header that allows any type.
     */
    private APIManager() {
        client.setTimeout(30000);
        client.addHeader("Accept", "*/*");
        // The pattern expects a date, a literal T, a time with seconds, a dot and a fraction, and
        // then a literal Z. Text in any other shape throws ParseException when login parses it.
        txTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.getDefault());
        txTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reports whether a usable token is stored by comparing the saved expiry with the current
     * time, both in epoch milliseconds. An expired token is deleted together with its expiry, so
     * later calls find no token at all. If either key is missing, the token counts as expired.
     * That includes a login whose reply gave no parsable expiry.
     */
    public static boolean TokenHasExpired(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        if (myPrefs.contains(APIManager.JWT_EXPIRY) && myPrefs.contains(APIManager.JWT_TOKEN)) {
            Calendar cal = Calendar.getInstance();
            // Setting UTC does not change getTimeInMillis, which is always epoch-based, so the
            // value is in the same units as the expiry saved at login.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            long currentTime = cal.getTimeInMillis();
            long expiryTime = myPrefs.getLong(APIManager.JWT_EXPIRY, 0);
            // Only a strictly earlier expiry counts as expired. With an expiry of 5000 and a
            // current time of 5000 the token is still valid; at 5001 it is not.
            boolean expired = expiryTime < currentTime;
            if (expired) {
                myPrefs.edit().remove(APIManager.JWT_TOKEN).apply();
                myPrefs.edit().remove(APIManager.JWT_EXPIRY).apply();
            }
            return expired;
        } else {
            return true;
        }
    }

    /**
     * Removes the token and its expiry. After this, TokenHasExpired returns true, and every
     * token-checked call reports onTokenExpired without sending anything.
     */
    public static void ClearTokens(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        myPrefs.edit().remove(APIManager.JWT_TOKEN).apply();
        myPrefs.edit().remove(APIManager.JWT_EXPIRY).apply();
    }

    /**
     * Tells the listener which call produced a callback. Each handler passes its own value to
     * onErrorResponseReturned, onRequestFailed or onTokenExpired.
     */
    public static enum RequestType {
        REGISTER_MOBILE, VERIFY_MOBILE, LOGIN_REQUEST, CUSTOMER_ACCOUNTS, CUSTOMER_INFO, SYSTEM_CONFIG,
        MAP_POINTS, TX_LIST, RUN_TRANSACTION, LANGUAGE_LIST, PRODUCT_LIST, KYC_LIST, PRODUCT_INPUT_LIST
    }

    /**
     * Carries a status reported by the server to onErrorResponseReturned. The private constructor
     * leaves creation to APIManager, and both fields start as empty strings rather than null.
     */
    public class RequestError {
        public String code = "";
        public String message = "";

        private RequestError() {
        }
    }

    /**
     * Class to implement event hooks
     */
    public abstract static class RequestDone {

        /**
         * Called when the system parameters have been loaded
         *
         * @param response complete json response from server
         */
        public void onLoadSettings(JSONObject response, String raw) {

        }

        /**
         * Called when user is authorized
         *
         * @param customerID the customer id of user
         */
        public void onUserAuthorized(Long customerID) {

        }

        /**
         * Called when the user's accounts are loaded
         */
        public void onGetAccounts(JSONArray response, String raw) {

        }

        /**
         * Called after the bill products are loaded
         *
         * @param response complete json response
         */
        public void onProductList(JSONArray response, String raw) {

        }

        /**
         * Called after the required input fields for the products are loaded
         *
         * @param response complete json response
         */
        public void onProductInputList(JSONArray response, String raw) {

        }

        /**
         * Called when transactions are loaded for a user
         *
         * @param response complete json response
         *                 an array of user transactions for selected account
         */
        public void onTransactionListing(JSONArray response, String raw) {

        }

        /**
         * Called after successful registration of user's device with server
         *
         * @param response server response
         */
        public void onRegistered(String response) {

        }

        /**
         * Called when the user customer info is received
         *
         * @param response complete json response from server with info
         */
        public void onUserInfo(JSONObject response, String raw) {

        }

        /**
         * Called when the translations are loaded
         *
         * @param response the translations rendered as a json array
         */
        public void onLanguageList(JSONArray response, String raw) {

        }

        /**
         * Called when KYC requirements are loaded
         *
         * @param response a list of all required fields for KYC
         */
        public void onKYCList(JSONArray response, String raw) {

        }

        /**
         * Called when map points are loaded
         *
         * @param response json list of locations
         */
        public void onMapPoints(JSONArray response, String raw) {

        }

        /**
         * Called when an error response is fetched from API
         * @param type  the type of the request
         * @param error the returned error, contains code and message
         */
        public void onErrorResponseReturned(RequestType type, RequestError error){

        }

        /**
         * Called when a transaction completes successfully
         *
         * @param response response after running successful transaction
         */
        public void onTransactionComplete(JSONObject response, String raw) {

        }

        /**
         * Called when a transaction fails
         *
         * @param response response after running failed transaction
         */
        public void onTransactionFailure(JSONObject response, String raw) {

        }

        /**
         * Called when a request fails
         *
         * @param requestType  The name of the request type
         * @param errorCode Server returned status code, may be zero when no response
         * @param error     The response body, or the error message when there is none
         * @param t         A throwable holding full details of the error that occurred
         */
        public void onRequestFailed(RequestType requestType, int errorCode, String error, Throwable t) {
        }

        /**
         * Called when token has expired
         */
        public void onTokenExpired(RequestType requestType) {

        }
    }

    /**
     * Replaces any previous listener. There is only one listener for all request types, so whoever
     * sets it last also receives callbacks for requests started by other code.
     */
    public void setOperator(RequestDone operator) {
        this.operator = operator;
    }

    /**
     * Authenticates with the unique id, password and PIN, plus the app key, secret and version
     * name. On a success status it saves the token and expiry, then calls onUserAuthorized. It
     * adds no Authorization header and skips the expiry check, so it still works after the token
     * has expired or after ClearTokens.
     */
    public void loginRequest(Context context, String uniqueID, String password, String Pin) {

        JSONObject params = new JSONObject();

        try {
            params.put("api_key", Constants.API_KEY);
            params.put("api_secret", Constants.API_SECRET);
            params.put("uniqueid", uniqueID);
            params.put("password", password);
            params.put("pin", Pin);
            params.put("version", AppManager.getInfo().versionName);

        } catch (JSONException e) {
            // A failed put only prints the trace. The field is left out and the request is still
            // sent; the other methods build their parameters the same way.
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            // The JSON text is wrapped in single quotes, so {"customerID":7} goes out as
            // '{"customerID":7}'. Every method in this class builds its body this way.
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            // If this fails, entity stays null and is passed to post as is.
            e.printStackTrace();
        }
        client.addHeader("Accept", "*/*");
        // Read here and captured by the handler, which writes the token into the same preferences
        // file that TokenHasExpired and the token-checked calls read.
        final SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        client.post(context, Constants.API_BASE_URL + "authenticateuser", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.LOGIN_REQUEST + " SUCCESS");
                // Converts the body with the platform's default charset.
                String responseBodyString = new String(responseBody);
                try {
                    JSONObject objectResponse = new JSONObject(responseBodyString);
                    // getString throws when StatusCode is absent, which sends the reply to the
                    // JSONException branch below and it is reported as a failed request.
                    String errorStr = objectResponse.getString("StatusCode");

                    // Both "complete" and "OK" count as success. Any other value is passed to the
                    // listener as an error response instead of a failed request.
                    if (errorStr.equals("complete") || errorStr.equals("OK")) {
                        String accessToken = objectResponse.getString("AccessToken");
                        // CustomerID must be present and numeric. Otherwise getLong throws, the
                        // login is reported as a failed request, and the token is not saved
                        // because commit has not run yet.
                        Long customerID = objectResponse.getLong("CustomerID");
                        SharedPreferences.Editor editor = myPrefs.edit();

                        editor.putString("_JWT_TOKEN", accessToken);
                        String txExpireTime = objectResponse.getString("Expiry");
                        // An all-zero Expiry stores no expiry. TokenHasExpired needs both keys, so
                        // the next token-checked call treats the session as expired.
                        if (!txExpireTime.contentEquals("0000-00-00T00:00:00")) {
                            try {
                                // A value that does not match txTimeFormat is only printed and
                                // skipped. The token is then saved without an expiry, with the
                                // same effect as the all-zero case.
                                long time = txTimeFormat.parse(txExpireTime).getTime();
                                editor.putLong("_JWT_TOKEN_EXPIRY", time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // commit writes synchronously, so the token and expiry are stored before
                        // onUserAuthorized runs, and any request it starts can read them.
                        editor.commit();
                        operator.onUserAuthorized(customerID);
                    } else {

                        // Code and message both hold the StatusCode text, so a handler sees the
                        // same value in each field.
                        RequestError error = new RequestError();
                        error.code = errorStr;
                        error.message = objectResponse.getString("StatusCode");

                        operator.onErrorResponseReturned(RequestType.LOGIN_REQUEST, error);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks a field read above, is reported as a
                    // failed request.
                    e.printStackTrace();
                    operator.onRequestFailed(RequestType.LOGIN_REQUEST, statusCode, responseBodyString, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.LOGIN_REQUEST + " " + error.toString());
                Log.i(TAG, "error " + statusCode);
                // onFailure runs when the transfer fails or the server answers with a non-success
                // status. The status code is zero when no reply arrived. The body text is passed
                // on when there is one, otherwise the exception message is. Every method below
                // handles failures the same way.
                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.LOGIN_REQUEST, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Fetches the customer's details and passes the parsed object, with its raw text, to
     * onUserInfo.
     */
    public void getCustomerInfo(Context context, Long customerID) {
        JSONObject params = new JSONObject();

        try {
            params.put("customerID", customerID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        client.addHeader("Accept", "*/*");
        // The header is set from whatever token is stored now, or an empty one if none is. It is
        // added before the expiry check, so it stays on the client even when the check below
        // returns early.
        client.addHeader("Authorization", "bearer " + myPrefs.getString(JWT_TOKEN, ""));
        // When expired, nothing is sent and only onTokenExpired fires. The check has also deleted
        // the stale token and its expiry by this point.
        if (APIManager.TokenHasExpired(context)) {
            operator.onTokenExpired(RequestType.CUSTOMER_INFO);
            return;
        }
        client.post(context, Constants.API_BASE_URL + "getcustomerinfo", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.CUSTOMER_INFO + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.CUSTOMER_INFO + " " + responseBodyString);
                try {
                    JSONObject objectResponse = new JSONObject(responseBodyString);
                    operator.onUserInfo(objectResponse, responseBodyString);
                } catch (JSONException e) {
                    // A body that is not a JSON object is only printed. No hook is called, so the
                    // listener hears nothing for this request.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.CUSTOMER_INFO + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.CUSTOMER_INFO, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Lists the customer's accounts in the current display language. The reply must be a JSON
     * array for onGetAccounts to run; otherwise no hook is called.
     */
    public void getCustomerAccounts(Context context, Long customerID) {
        JSONObject params = new JSONObject();

        try {
            params.put("customerID", customerID);
            params.put("language", AppManager.getInstance().DisplayLanguage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        client.addHeader("Accept", "*/*");
        client.addHeader("Authorization", "bearer " + myPrefs.getString(JWT_TOKEN, ""));
        if (APIManager.TokenHasExpired(context)) {
            operator.onTokenExpired(RequestType.CUSTOMER_ACCOUNTS);
            return;
        }

        client.post(context, Constants.API_BASE_URL + "getaccountlist", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.CUSTOMER_ACCOUNTS + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.CUSTOMER_ACCOUNTS + " " + responseBodyString);
                try {
                    JSONArray arrayResponse = new JSONArray(responseBodyString);

                    operator.onGetAccounts(arrayResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.CUSTOMER_ACCOUNTS + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.CUSTOMER_ACCOUNTS, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Submits a transaction built from the Transaction model together with this device's UDID, app
     * version and display language. It then sorts the reply into completed, failed, or unreadable.
     */
    public void runFinancialTransaction(Context context, Transaction transaction) {

        JSONObject params = new JSONObject();

        try {
            params.put("customerID", transaction.CustomerID);
            params.put("accountID", transaction.AccountID);
            params.put("UDID", AppManager.getInstance().AndroidUniqueID);
            params.put("AppType", "ANDROID");
            params.put("Version", AppManager.getInfo().versionName);
            params.put("pin", transaction.Pin);
            params.put("currency", transaction.Currency);
            // The parameters are sent as a JSON array nested inside the body.
            params.put("parameters", new JSONArray(transaction.Parameters));
            params.put("language", AppManager.getInstance().DisplayLanguage);

            // Coordinates are sent only when a location is attached; otherwise lat and lng are
            // left out rather than sent as zero.
            if (transaction.Location != null) {
                params.put("lat", transaction.Location.latitude);
                params.put("lng", transaction.Location.longitude);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        client.addHeader("Accept", "*/*");
        client.addHeader("Authorization", "bearer " + myPrefs.getString(JWT_TOKEN, ""));
        // Token-checked like the customer calls, so a transaction is never sent once the stored
        // token has expired or been cleared.
        if (APIManager.TokenHasExpired(context)) {
            operator.onTokenExpired(RequestType.RUN_TRANSACTION);
            return;
        }
        client.post(context, Constants.API_BASE_URL + "coretransaction", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.RUN_TRANSACTION + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.RUN_TRANSACTION + " " + responseBodyString);
                try {
                    JSONObject objectResponse = new JSONObject(responseBodyString);
                    // A reply without "status", or one that is not JSON, is reported as a failed
                    // request.
                    if (objectResponse.has("status")) {
                        String status = objectResponse.getString("status");
                        // Only "SUCCESS" or "OK" count as completed. Any other status goes to
                        // onTransactionFailure with the full reply, so the listener can read the
                        // server's fields.
                        if (status.equals("SUCCESS") || status.equals("OK")) {
                            operator.onTransactionComplete(objectResponse, responseBodyString);
                        } else {
                            operator.onTransactionFailure(objectResponse, responseBodyString);
                        }
                    } else operator.onRequestFailed(RequestType.RUN_TRANSACTION, statusCode, responseBodyString, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike the lookup calls, an unparsable reply here is reported to the
                    // listener rather than only printed.
                    operator.onRequestFailed(RequestType.RUN_TRANSACTION, statusCode, responseBodyString, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.RUN_TRANSACTION + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.RUN_TRANSACTION, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Loads an account's transactions, sending days as given and the display language. The reply
     * must be a JSON array for onTransactionListing to run.
     */
    public void getTransactionInfo(Context context, Long customerID, Long accountID, int days) {
        JSONObject params = new JSONObject();

        try {
            params.put("customerID", customerID);
            params.put("accountID", accountID);
            // The record limit is fixed at 100 whatever value days has.
            params.put("recordlimit", 100);
            params.put("days", days);
            params.put("language", AppManager.getInstance().DisplayLanguage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        client.addHeader("Accept", "*/*");
        client.addHeader("Authorization", "bearer " + myPrefs.getString(JWT_TOKEN, ""));
        if (APIManager.TokenHasExpired(context)) {
            operator.onTokenExpired(RequestType.TX_LIST);
            return;
        }
        client.post(context, Constants.API_BASE_URL + "gettransaction", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.TX_LIST + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.TX_LIST + " " + responseBodyString);
                try {
                    JSONArray arrayResponse = new JSONArray(responseBodyString);
                    operator.onTransactionListing(arrayResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.TX_LIST + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.TX_LIST, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Registers or unregisters this device's messaging token for the customer, depending on
     * register. It also sends the device model, SDK level, release name and app version.
     */
    public void registerOnServer(final Context context, final Long customerID, final String token, boolean register) {

        JSONObject params = new JSONObject();

        try {

            params.put("customerID", customerID);
            params.put("token", token);
            params.put("UDID", AppManager.getInstance().AndroidUniqueID);
            params.put("model", Utils.getDeviceName());
            // Both values are sent as strings, so the SDK level goes out as "29" rather than the
            // number 29.
            params.put("os", "" + Build.VERSION.SDK_INT);
            params.put("platform", "" + Build.VERSION.RELEASE);
            params.put("version", AppManager.getInfo().versionName);
            params.put("register", register);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SharedPreferences myPrefs = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        client.addHeader("Accept", "*/*");
        client.addHeader("Authorization", "bearer " + myPrefs.getString(JWT_TOKEN, ""));
        // Registration is token-checked, so it must follow a successful login. After expiry it
        // reports onTokenExpired with REGISTER_MOBILE and sends nothing.
        if (APIManager.TokenHasExpired(context)) {
            operator.onTokenExpired(RequestType.REGISTER_MOBILE);
            return;
        }
        client.post(context, Constants.API_BASE_URL + "messagingregistration", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.REGISTER_MOBILE + " SUCCESS");
                String responseBodyString = new String(responseBody);

                // The reply is passed on as raw text without parsing, so any successful status
                // counts as registered whatever the body holds.
                operator.onRegistered(responseBodyString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.REGISTER_MOBILE + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.REGISTER_MOBILE, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Loads system settings, sending the key, the secret and the first app signature hash from
     * AppSignatureHelper. It needs no token and runs no expiry check.
     */
    public void getSystemConfiguration(Context context) {
        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(context);
        // get(0) needs at least one signature; an empty list throws here before any request is
        // built.
        String hash = appSignatureHelper.getAppSignatures().get(0);
        Log.i("HASH", hash);

        JSONObject params = new JSONObject();

        try {
            params.put("api_key", Constants.API_KEY);
            params.put("api_secret", Constants.API_SECRET);
            params.put("hash", hash);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.addHeader("Accept", "*/*");
        // Only Accept is set here, but an Authorization header added by an earlier call stays on
        // the client and is sent with this request too.
        client.post(context, Constants.API_BASE_URL + "loadsystemsettings", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.SYSTEM_CONFIG + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.SYSTEM_CONFIG + " " + responseBodyString);
                try {
                    JSONObject objectResponse = new JSONObject(responseBodyString);
                    // The parsed object and its raw text both go to onLoadSettings; a body that is
                    // not a JSON object reaches no hook.
                    operator.onLoadSettings(objectResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.SYSTEM_CONFIG + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.SYSTEM_CONFIG, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Loads map locations with only the key and secret in the body. The parsed array goes to
     * onMapPoints.
     */
    public void getMapPoints(Context context) {
        JSONObject params = new JSONObject();

        try {
            params.put("api_key", Constants.API_KEY);
            params.put("api_secret", Constants.API_SECRET);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.addHeader("Accept", "*/*");
        client.post(context, Constants.API_BASE_URL + "loadmappoints", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.MAP_POINTS + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.MAP_POINTS + " " + responseBodyString);
                try {
                    JSONArray arrayResponse = new JSONArray(responseBodyString);
                    operator.onMapPoints(arrayResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.MAP_POINTS + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.MAP_POINTS, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Loads translations with the key and secret only. A reply that is not a JSON array is printed
     * and no hook runs.
     */
    public void getTranslationList(Context context) {
        JSONObject params = new JSONObject();

        try {
            params.put("api_key", Constants.API_KEY);
            params.put("api_secret", Constants.API_SECRET);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.addHeader("Accept", "*/*");
        client.post(context, Constants.API_BASE_URL + "gettranslations", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.LANGUAGE_LIST + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.LANGUAGE_LIST + " " + responseBodyString);
                try {
                    JSONArray arrayResponse = new JSONArray(responseBodyString);
                    operator.onLanguageList(arrayResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.LANGUAGE_LIST + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.LANGUAGE_LIST, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Requests bill products with type fixed to "ALL". The parsed array goes to onProductList.
     */
    public void getProductList(Context context) {
        JSONObject params = new JSONObject();

        try {
            params.put("api_key", Constants.API_KEY);
            params.put("api_secret", Constants.API_SECRET);
            params.put("type", "ALL");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.addHeader("Accept", "*/*");
        client.post(context, Constants.API_BASE_URL + "getbillproducts", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.PRODUCT_LIST + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.PRODUCT_LIST + " " + responseBodyString);
                try {
                    JSONArray arrayResponse = new JSONArray(responseBodyString);
                    operator.onProductList(arrayResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.PRODUCT_LIST + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.PRODUCT_LIST, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Loads the KYC field requirements with the key and secret only. The parsed array goes to
     * onKYCList.
     */
    public void getKYCList(Context context) {
        JSONObject params = new JSONObject();

        try {
            params.put("api_key", Constants.API_KEY);
            params.put("api_secret", Constants.API_SECRET);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.addHeader("Accept", "*/*");
        client.post(context, Constants.API_BASE_URL + "getallKYClistfull", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.KYC_LIST + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.KYC_LIST + " " + responseBodyString);
                try {
                    JSONArray arrayResponse = new JSONArray(responseBodyString);
                    operator.onKYCList(arrayResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.KYC_LIST + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.KYC_LIST, statusCode, errorResponse, error);
            }
        });
    }

    /**
     * Loads the input fields for bill products with the key and secret only. The parsed array goes
     * to onProductInputList, and a reply that is not an array reaches no hook.
     */
    public void getProductInputList(Context context) {
        JSONObject params = new JSONObject();

        try {
            params.put("api_key", Constants.API_KEY);
            params.put("api_secret", Constants.API_SECRET);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(String.format("'%s'", params.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.addHeader("Accept", "*/*");
        client.post(context, Constants.API_BASE_URL + "GetBillProductInputs", entity, "application/json; UTF-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, RequestType.PRODUCT_INPUT_LIST + " SUCCESS");
                String responseBodyString = new String(responseBody);
                Log.e(TAG, RequestType.PRODUCT_INPUT_LIST + " " + responseBodyString);
                try {
                    JSONArray arrayResponse = new JSONArray(responseBodyString);
                    operator.onProductInputList(arrayResponse, responseBodyString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, RequestType.PRODUCT_INPUT_LIST + " " + error.toString());

                String errorResponse;
                if (responseBody != null) {
                    errorResponse = new String(responseBody);
                } else {
                    errorResponse = error.getMessage();
                }
                operator.onRequestFailed(RequestType.PRODUCT_INPUT_LIST, statusCode, errorResponse, error);
            }
        });
    }
}
