/*
 * Starts the app with an AppDriver and checks the splash screen, the first sync that fills each
 * configuration table, the login that follows it, and that a later start opens exactly one login
 * screen. The last test calls ProductInputdefinitionDB directly with an array holding one
 * incomplete entry and checks that the rows stored by the sync stay as they were.
 */
package com.garnelin.mypayzambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.garnelin.mypayzambia.data.configuration.AddressTypesDB;
import com.garnelin.mypayzambia.data.configuration.CurrenciesDB;
import com.garnelin.mypayzambia.data.configuration.GenderDB;
import com.garnelin.mypayzambia.data.configuration.KYCdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.MapPointsDB;
import com.garnelin.mypayzambia.data.configuration.ProductInputdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.ProductsDB;
import com.garnelin.mypayzambia.data.configuration.SettingsDB;
import com.garnelin.mypayzambia.data.configuration.TranslationsDB;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's start: the splash screen, the sync into settings.db, then the login (J1). */
@RunWith(AppTestRunner.class)
public class StartTest {
    @Test public void startShowsTheSplashScreen() {
        AppDriver d = new AppDriver().start(null);
        assertTrue(d.top() instanceof SplashActivity);
        assertTrue(d.view("progressBar").isShown());
        assertTrue(d.screen().contains("Version 1.0.6"));
    }

    @Test public void cleanStartSyncsEveryListThenOpensLogin() {
        AppDriver d = new AppDriver().start(null);
        // The bar is taken while the splash is up, so its final progress can be read after the
        // login has replaced the screen.
        ProgressBar bar = (ProgressBar) d.view("progressBar");
        d.await(LoginActivity.class, 20000);
        assertTrue(d.top() instanceof LoginActivity);
        // Progress 100 shows the sync ran to its end before the login opened.
        assertEquals(100, bar.getProgress());
        android.content.Context c = d.app;
        // Each configuration table is opened fresh and must hold at least one row after the sync.
        assertTrue(new SettingsDB(c, null).getRowCount() > 0);
        assertTrue(new CurrenciesDB(c, null).getRowCount() > 0);
        assertTrue(new GenderDB(c, null).getRowCount() > 0);
        assertTrue(new AddressTypesDB(c, null).getRowCount() > 0);
        assertTrue(new KYCdefinitionDB(c, null).getRowCount() > 0);
        assertTrue(new ProductInputdefinitionDB(c, null).getRowCount() > 0);
        assertTrue(new TranslationsDB(c, null).getRowCount() > 0);
        assertTrue(new ProductsDB(c, null).getRowCount() > 0);
        assertTrue(new MapPointsDB(c, null).getRowCount() > 0);

        // the next start of the app reads the synced lists and opens one login screen
        AppDriver again = new AppDriver().start(null);
        again.await(LoginActivity.class, 20000);
        // settle lets any late start-up work finish, so a second login pushed after the first
        // would be counted.
        again.settle(1500);
        // Counts LoginActivity entries on the driver's stack; exactly one is allowed.
        assertEquals(1, again.stack.stream().filter(e -> e.controller.get() instanceof LoginActivity).count());
    }

    @Test public void aBadProductInputsArrayKeepsTheSyncedDefinitions() throws Exception {
        AppDriver d = new AppDriver().start(null);
        d.await(LoginActivity.class, 20000);
        ProductInputdefinitionDB db = new ProductInputdefinitionDB(d.app, null);
        long synced = db.getRowCount();
        // the second entry lacks RegEx
        db.SyncFromJSON(new org.json.JSONArray("[{\"ID\": 1, \"RawName\": \"MOBILE_NUMBER\", \"InputType\": \"NUMBER\", \"RegEx\": \"^[0-9]+$\"},"
                + " {\"ID\": 2, \"RawName\": \"METER_NUMBER\", \"InputType\": \"NUMBER\"}]"));
        // Row count and stored regexes are unchanged, even the first entry's, whose array regex
        // differs from the stored one, so the whole array was refused rather than applied in part.
        assertEquals(synced, db.getRowCount());
        assertEquals("^[0-9]{9,12}$", db.getItemByName("MOBILE_NUMBER").RegEx);
        assertEquals("^[0-9]{11}$", db.getItemByName("METER_NUMBER").RegEx);
    }
}
