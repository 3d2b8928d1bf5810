package com.garnelin.mypayzambia;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** main(): runs AppSession (the app under Robolectric) outside Surefire, with standard input. */
public class AppLauncher {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppSession.class);
        r.getFailures().forEach(f -> { System.err.println(f.getTestHeader()); System.err.println(f.getTrace()); });
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
