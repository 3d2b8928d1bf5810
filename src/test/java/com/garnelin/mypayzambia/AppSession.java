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
 * (';'-separated), or else from standard input; quit ends it. Not a *Test, so `mvn test` skips it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {
    @Test public void run() throws Exception {
        AppDriver d = new AppDriver().start(null);
        System.out.println("started " + d.top().getClass().getSimpleName());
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
