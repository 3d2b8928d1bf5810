package com.garnelin.mypayzambia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.fragments.subviews.SplashFragment;
import com.garnelin.mypayzambia.helpers.Constants;
import com.garnelin.mypayzambia.messaging.PushMessagingService;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app under Robolectric as the device would: starts SplashActivity as the launcher intent
 * does, follows every activity the app starts, hands results back to the activity that asked, and
 * plays the host's part (camera, gallery, contacts, SMS Retriever, push). Used by AppSession (the
 * start command) and by the tests. Commands: see {@link #run(String)}.
 */
public class AppDriver {
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity requester;
        int requestCode;
        Intent intent;
        boolean started, resumed;
        boolean restarted;
    }

    final List<Entry> stack = new ArrayList<>();
    final List<ServiceController<? extends Service>> services = new ArrayList<>();

    static {
        // a spinner reports a selection as the device does: after layout, and not again for the row already selected
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }
    Entry external;
    /** The last activity of another app that the app started (camera, gallery, phone call). */
    public Intent outside;
    Bitmap frame;
    final Application app = RuntimeEnvironment.getApplication();

    public AppDriver() {
        // a fresh process: the app's singletons and flags start anew and the application fills them
        try {
            setStatic(AppManager.class, "ourInstance", null);
            setStatic(APIManager.class, "ourInstance", null);
            setStatic(AppManager.class, "isRunning", false);
            setStatic(AppManager.class, "isRegistered", false);
            setStatic(SplashFragment.class, "AlreadyRun", false);
            // and hold nothing of the last process: AppManager's preferences, the local broadcast manager
            for (Field f : new Field[] {AppManager.class.getDeclaredField("mPrefs"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app.onCreate();
        // what the system does at process start: run the manifest's providers (Firebase's init)
        FirebaseApp.clearInstancesForTest();
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create(app.getPackageName() + ".firebaseinitprovider");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.USE_FINGERPRINT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        // as on a device, the public folders (Pictures, ...) are inside the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        // an installed app is signed: the package gets a (test) signing certificate
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("mypayzambia test signing certificate".getBytes())};
    }

    /** Sets a static field; null stands for a new instance made with the class's own constructor. */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (value == null) {
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            value = k.newInstance();
        }
        f.set(null, value);
    }

    /** Starts the launcher activity (with extras, as a notification tap does); settle() lets it run. */
    public AppDriver start(Bundle extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        if (extras != null) main.putExtras(extras);
        Entry e = new Entry();
        e.intent = main;
        e.requestCode = -1;
        stack.add(open(e, Robolectric.buildActivity(SplashActivity.class, main)));
        return this;
    }

    /** Creates the activity as the system does: one that finishes in onCreate is neither started nor resumed. */
    static Entry open(Entry e, ActivityController<? extends Activity> c) {
        e.controller = c.create();
        e.started = e.resumed = !c.get().isFinishing();
        if (e.started) c.start().postCreate(null).resume().visible().topActivityResumed(true);
        return e;
    }

    /** Starts the app and logs in through the login screen; returns at MainActivity. */
    public AppDriver login(String id, String password, String pin) {
        start(null);
        // bounds only: a loaded host (parallel builds) can take well over 20 s for the splash's sync
        await(LoginActivity.class, 60000);
        run("text unique_id " + id, "text txt_password " + password, "text txtPin " + pin, "click btn_login");
        await(MainActivity.class, 30000);
        return this;
    }

    /** Lets the app run until the top activity is of that class (or the time is up); returns the top. */
    public Activity await(Class<? extends Activity> c, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!c.isInstance(top()) && System.currentTimeMillis() < end) settle(500);
        return top();
    }

    /** Lets the app run until Home lists the customer's accounts (or the time is up), for what needs an account. */
    public AppDriver awaitAccounts() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (((AdapterView<?>) view("spinner1")).getCount() > 0) break;
            } catch (IllegalArgumentException notOnHome) {
                // not shown yet
            }
            settle(500);
        }
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs each command, then lets the app settle. */
    public AppDriver run(String... lines) {
        for (String l : lines) run(l);
        return this;
    }

    /**
     * click ID | text ID TEXT | select ID N | item ID N | longitem ID N | swipe ID | tab N | back |
     * dialog N (1 positive, 2 negative, 3 neutral) | date DD/MM/YYYY (turns the open date picker) | scan TEXT | answer FILE | cancel |
     * contact NAME PHONE | sms TEXT | push ACCOUNT CUSTOMER TITLE BODY | tap ACCOUNT CUSTOMER TITLE BODY |
     * js METHOD ARG | fcm TOKEN | expire | network off|on | revoke PERMISSION | permission yes|no (answers the
     * app's permission request) | shot FILE | dump | idle MS
     */
    public void run(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].isEmpty()) return;
        try {
            switch (w[0]) {
                case "click": view(w[1]).performClick(); break;
                case "text": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "select": ((AdapterView<?>) view(w[1])).setSelection(Integer.parseInt(w[2])); break;
                case "item": case "longitem": {
                    AdapterView<?> list = (AdapterView<?>) view(w[1]);
                    int n = Integer.parseInt(w[2]);
                    View child = list.getChildAt(n - list.getFirstVisiblePosition());
                    long id = list.getAdapter().getItemId(n);
                    if (w[0].equals("item")) list.performItemClick(child, n, id);
                    // as on a device, a long press that its listener does not consume ends in a click
                    else if (!list.getOnItemLongClickListener().onItemLongClick(list, child, n, id)) list.performItemClick(child, n, id);
                    break;
                }
                case "swipe": {
                    Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
                    f.setAccessible(true);
                    ((SwipeRefreshLayout.OnRefreshListener) f.get(view(w[1]))).onRefresh();
                    break;
                }
                case "tab": ((TabLayout) view("bottom_tab_layout")).getTabAt(Integer.parseInt(w[1])).select(); break;
                case "back": top().onBackPressed(); break;
                case "dialog": {
                    Dialog d = ShadowDialog.getLatestDialog();
                    int which = -Integer.parseInt(w[1]);
                    if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
                    else ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
                    break;
                }
                case "date": {
                    String[] dmy = w[1].split("/");
                    ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(
                            Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]) - 1, Integer.parseInt(dmy[0]));
                    break;
                }
                case "network": shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(w[1].equals("off") ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                                android.net.NetworkInfo.State.CONNECTED)); break;
                case "revoke": shadowOf(app).denyPermissions("android.permission." + w[1]); break;
                case "permission": permission(w[1].equals("yes")); break;
                case "scan": ((ScannerActivity) top()).onQRCodeRead(line.trim().substring(5), new PointF[0]); break;
                case "answer": case "cancel": answer(w[0].equals("answer") ? new File(w[1]) : null); break;
                case "contact": {
                    ContentValues v = new ContentValues();
                    v.put("display_name", w[1].replace('_', ' '));
                    v.put("data1", w[2]);
                    app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), v);
                    break;
                }
                case "sms": {
                    Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
                    sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
                    sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, line.trim().substring(4).replace("\\n", "\n"));
                    app.sendBroadcast(sms);
                    break;
                }
                case "push": Robolectric.buildService(PushMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage(message(line))); break;
                case "tap": {
                    Entry e = new Entry();
                    e.intent = new Intent(app, SplashActivity.class).putExtras(message(line));
                    e.requestCode = -1;
                    pauseTop();
                    stack.add(open(e, Robolectric.buildActivity(SplashActivity.class, e.intent)));
                    break;
                }
                case "js": {
                    Object bridge = shadowOf((android.webkit.WebView) view("webview")).getJavascriptInterface("Android");
                    bridge.getClass().getMethod(w[1], String.class).invoke(bridge, w.length > 2 ? w[2] : "");
                    break;
                }
                case "expire": // the session's lifetime has passed: its stored expiry lies behind
                    app.getSharedPreferences(Constants.APP_NAME, 0).edit().putLong("_JWT_TOKEN_EXPIRY", System.currentTimeMillis() - 1000).commit();
                    break;
                case "fcm": {
                    // what MainActivity.RegisterDeviceFCM's callback does once Firebase hands out a token
                    AppManager.SaveToPreferences("FBM_token", w[1]);
                    APIManager.getInstance().registerOnServer(app, top().getIntent().getLongExtra("customer_id", 0L), w[1], true);
                    break;
                }
                case "shot": shot(new File(w[1])); System.out.println("wrote " + w[1]); break;
                case "dump": dump(); break;
                case "idle": {
                    // the app runs the whole time, quiet or not: timers and server calls go on
                    long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                    while (System.currentTimeMillis() < end) settle(Math.min(500, end - System.currentTimeMillis()));
                    return;
                }
                default: System.out.println("unknown command: " + line); return;
            }
        } catch (Exception e) {
            System.out.println("error: " + line + ": " + (e.getCause() != null ? e.getCause() : e));
        }
        settle(5000);
    }

    /** Extras of a data message: ACCOUNT CUSTOMER TITLE BODY... */
    Bundle message(String line) {
        String[] w = line.trim().split("\\s+", 5);
        Bundle b = new Bundle();
        b.putString("google.message_id", "0:" + System.nanoTime());
        b.putLong("google.sent_time", System.currentTimeMillis());
        b.putString("accountID", w[1]);
        b.putString("customerID", w[2]);
        b.putString("title", w[3].replace('_', ' '));
        b.putString("body", w.length > 4 ? w[4] : "");
        return b;
    }

    /** The camera or the gallery answers the activity that asked, as the host app would. */
    void answer(File file) throws Exception {
        Entry e = external;
        external = null;
        if (e == null) throw new IllegalStateException("no outside activity is open");
        Intent data = new Intent();
        if (file != null) {
            Uri out = e.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (out != null) {
                try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
                    os.write(Files.readAllBytes(file.toPath()));
                }
            } else {
                data.setData(Uri.fromFile(file.getAbsoluteFile()));
            }
        }
        shadowOf(e.requester).receiveResult(e.intent, file != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        resumeTop();
    }

    /** The user answers the system's permission dialog, which returns the answer as its result. */
    void permission(boolean yes) {
        Entry e = external;
        external = null;
        if (e == null) throw new IllegalStateException("no permission request is open");
        String[] names = e.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        if (yes) shadowOf(app).grantPermissions(names);
        else java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(e.requester).receiveResult(e.intent, Activity.RESULT_OK, data);
    }

    void pauseTop() {
        if (stack.isEmpty()) return;
        Entry t = stack.get(stack.size() - 1);
        if (t.resumed && !t.controller.get().isFinishing()) t.controller.pause().stop();
        t.resumed = false;
    }

    void resumeTop() {
        if (stack.isEmpty()) return;
        Entry t = stack.get(stack.size() - 1);
        if (!t.resumed && !t.controller.get().isFinishing()) {
            (t.restarted ? t.controller : t.controller.restart()).resume().topActivityResumed(true);
            t.resumed = true;
            t.restarted = false;
        }
    }

    /** Follows the activities the app started or finished. */
    boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        Activity requester = top();
        while (requester != null && (started = shadowOf(requester).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent i = started.intent;
            Class<?> cls = null;
            try {
                if (i.getComponent() != null) cls = Class.forName(i.getComponent().getClassName());
            } catch (ClassNotFoundException ignored) { }
            Entry e = new Entry();
            e.intent = i;
            e.requester = requester;
            e.requestCode = started.requestCode;
            if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                System.out.println("outside activity: " + i + (i.getData() != null ? " " + i.getData() : "")
                        + (i.getExtras() != null ? " " + i.getExtras() : ""));
                outside = i;
                if (started.requestCode >= 0) external = e;
                continue;
            }
            pauseTop();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> ac = (Class<? extends Activity>) cls;
            ActivityController<? extends Activity> c = Robolectric.buildActivity(ac, i);
            // started for a result: the new activity knows its caller, as getCallingActivity() tells it
            if (started.requestCode >= 0) shadowOf(c.get()).setCallingActivity(requester.getComponentName());
            stack.add(open(e, c));
            System.out.println("started " + cls.getSimpleName());
            requester = top();
        }
        // the system runs the services that the app starts in its own package, and ends them once they stop themselves
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (s.getComponent() == null || !app.getPackageName().equals(s.getComponent().getPackageName())) continue;
            try {
                services.add(Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().startCommand(0, 1));
                System.out.println("started service " + s.getComponent().getShortClassName());
                changed = true;
            } catch (ClassNotFoundException ex) {
                System.out.println("no service " + s.getComponent());
            }
        }
        services.removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
        for (int k = stack.size() - 1; k >= 0; k--) {
            Entry e = stack.get(k);
            Activity a = e.controller.get();
            if (!a.isFinishing()) continue;
            changed = true;
            stack.remove(k);
            if (e.resumed) e.controller.pause();
            if (e.started) e.controller.stop();
            e.controller.destroy();
            if (e.requester != null && e.requestCode >= 0 && stack.stream().anyMatch(s -> s.controller.get() == e.requester)) {
                ShadowActivity sa = shadowOf(a);
                // as on a device: a stopped requester is started again before onActivityResult, resumed after it
                Entry t = stack.get(stack.size() - 1);
                if (t.controller.get() == e.requester && !t.resumed && !t.restarted) {
                    t.controller.restart();
                    t.restarted = true;
                }
                shadowOf(e.requester).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
            }
        }
        if (changed) resumeTop();
        return changed;
    }

    /** Lets the main looper, the clock and the app's network calls run until things are quiet. */
    public void settle(long maxMs) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis(), quietSince = start;
        while (System.currentTimeMillis() - start < maxMs) {
            boolean busy = !main.isIdle() || calling();
            main.idleFor(Duration.ofMillis(20));
            if (follow() || busy) quietSince = System.currentTimeMillis();
            if (System.currentTimeMillis() - quietSince > 700) break;
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        frame();
    }

    /** True while the app's HTTP client has calls running, whose answers are still to reach the main looper. */
    static boolean calling() {
        try {
            Field f = APIManager.class.getDeclaredField("client");
            f.setAccessible(true);
            ExecutorService pool = ((AsyncHttpClient) f.get(APIManager.getInstance())).getThreadPool();
            return pool instanceof ThreadPoolExecutor && ((ThreadPoolExecutor) pool).getActiveCount() > 0;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Draws the top window once, as the screen's next frame would, so scrolls that move on in draw() (the account pager) get where they go. */
    void frame() {
        View root = top() == null ? null : top().getWindow().getDecorView();
        if (root == null || root.getWidth() < 1 || root.getHeight() < 1) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
    }

    Dialog openDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The shown view with that id name, in the open dialog first, then in the top activity. */
    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = null;
        Dialog d = openDialog();
        if (id != 0 && d != null) v = find(d.getWindow().getDecorView(), id);
        if (id != 0 && v == null) v = find(top().getWindow().getDecorView(), id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName);
        return v;
    }

    /** Of the views with the id: the first on screen, else the first shown (scrolled away), else any. */
    static View find(View root, int id) {
        List<View> all = new ArrayList<>();
        collect(root, id, all);
        for (View v : all) if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
        for (View v : all) if (v.isShown()) return v;
        return all.isEmpty() ? null : all.get(0);
    }

    static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** The text of every shown TextView on the screen (dialog included) and the last toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        texts(top().getWindow().getDecorView(), sb);
        Dialog d = openDialog();
        if (d != null) texts(d.getWindow().getDecorView(), sb);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("toast: ").append(toast).append('\n');
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    void dump() {
        System.out.println("activity " + top().getClass().getSimpleName());
        dump(top().getWindow().getDecorView(), "");
        Dialog d = openDialog();
        if (d != null) { System.out.println("dialog:"); dump(d.getWindow().getDecorView(), ""); }
        if (external != null) System.out.println("outside activity waiting: " + external.intent);
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void dump(View v, String indent) {
        if (v instanceof WebView) System.out.println(indent + "WebView last url: " + shadowOf((WebView) v).getLastLoadedUrl());
        if (!v.isShown()) return;
        String id = "";
        try { if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) { }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof AdapterView) text += " items=" + ((AdapterView<?>) v).getCount();
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    void shot(File f) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        Dialog d = openDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            Canvas c = new Canvas(b);
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
    }

    /** The device's contacts, as the contacts provider answers the phone query (entries from the contact command). */
    public static class Contacts extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (contact_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT,"
                    + " in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER DEFAULT 1)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("phones", projection, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
