package com.lanbevel;

import com.lanbevel.stubs.HostUsbManager;
import com.lanbevel.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app started as the start command starts it; tests act as its user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostUsbManager.class)
public abstract class RunningApp {
    protected StartApp app;

    @Before
    public void startApp() {
        app = new StartApp().start();
    }

    @After
    public void stopApp() {
        app.stop();
    }

    /** Plays script lines and returns all they printed. */
    protected String act(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(app.act(line));
        return out.toString();
    }

    /** Plugs the glasses in and grants the app's USB permission request. */
    protected void connect() throws Exception {
        act("plug", "wait 3000", "usb allow", "wait 1000");
    }
}
