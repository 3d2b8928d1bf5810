package com.garnelin.mypayzambia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: SplashActivity under Robolectric, pointed at the wallet server's replacement,
 * driven by commands (see AppDriver.run) from the property app.commands or env APP_COMMANDS
 * (';'-separated), or else from standard input, once the splash has moved on; quit ends it.
 * Not a *Test, so `mvn test` skips it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {
    @Test public void run() throws Exception {
        AppDriver d = new AppDriver().start(null);
        System.out.println("started " + d.top().getClass().getSimpleName());
        // the splash syncs the lists and moves on by itself, as on a device; the commands begin on the screen it opens
        for (long end = System.currentTimeMillis() + 60000; d.top() instanceof SplashActivity && System.currentTimeMillis() < end; ) d.settle(500);
        System.out.println("splash -> " + (d.top() == null ? "(app closed)" : d.top().getClass().getSimpleName()));
        String cmds = System.getProperty("app.commands", System.getenv("APP_COMMANDS"));
        BufferedReader in = new BufferedReader(cmds != null
                ? new StringReader(cmds.replace(';', '\n')) : new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) return;
            d.run(line);
            System.out.println("> " + line.trim() + " -> " + (d.top() == null ? "(app closed)" : d.top().getClass().getSimpleName()));
        }
    }
}
