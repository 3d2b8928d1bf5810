package com.garnelin.mypayzambia;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import walletserver.WalletServer;

/**
 * Robolectric's runner with the wallet server's replacement (stubs/server) started first, once per
 * JVM, outside the sandbox: it sets the property that helpers.Constants reads for the API address.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        WalletServer.start();
        // the libraries' own calls (Firebase) go to a closed port on this machine, not out
        for (String p : new String[] {"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", "9");
        }
    }
}
