package com.garlavo.android.sporttv;

import com.garlavo.android.sporttv.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stub server, then the app from its launcher as Android would run it,
 * until it waits for the user on the login screen. Prints each activity it reaches and writes a
 * PNG of each screen under target/screens. Run by name, {@code -Dtest=AppStart#phone} or
 * {@code -Dtest=AppStart#tablet}; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void phone() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tablet() throws Exception {
        run("tablet");
    }

    private void run(String device) throws Exception {
        AppHost host = new AppHost();
        host.screens = device;
        host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class, 60000);
        // The login screen loads its provider logos, then waits for the user.
        host.run(2000);
        AppHost.screenshot(login, device + "-waiting-for-user");
        System.out.println("[start] waiting for the user on " + login.getClass().getSimpleName());
    }
}
