package com.lanbevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbevel.calibration.MainActivity;
import com.lanbevel.usb.USBMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The start command's host, not a test: runs the app in Robolectric, the Android host here, and
 * plays a script (-Dscript=FILE), one user action a line, printing after each line every new toast
 * and the text of et_info (tv_result on the coordinate screen). Verbs: storage allow|deny,
 * click ID, type ID TEXT, wait MS, show, back, plug [VID PID] (hex), usb allow|deny, unplug,
 * key back|enter. Run by name: mvn test -Dtest=StartApp -Dscript=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostUsbManager.class)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private GlassesStandIn glasses;
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.print(act(line));
            if (screens.isEmpty()) break;
        }
    }

    /** Starts the app in a new process: no USB monitor is left from an earlier start. */
    public StartApp start() {
        // Only USBMonitor's instance field is cleared here, while a new process would start every
        // static field afresh.
        ReflectionHelpers.setStaticField(USBMonitor.class, "instance", null);
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        return this;
    }

    /** Leaves every screen, as back does. */
    public void stop() {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
    }

    public Activity screen() {
        return screens.peek().get();
    }

    public GlassesStandIn glasses() {
        return glasses;
    }

    /** Plays one script line and returns what it printed. */
    public String act(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        StringBuilder out = new StringBuilder();
        switch (words[0]) {
            case "storage":
                ShadowActivity.PermissionsRequest request = shadowOf(screen()).getLastRequestedPermission();
                if (request == null) return "  no storage permission request\n";
                boolean allow = arg.equals("allow");
                if (allow) shadowOf(screen().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                screen().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "click":
                Activity clicked = screen();
                view(arg).performClick();
                settle();
                for (Intent started; (started = shadowOf(clicked).getNextStartedActivity()) != null; ) {
                    if (started.getComponent() == null) continue; // the system's permission screen
                    Class<? extends Activity> screenClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.push(Robolectric.buildActivity(screenClass, started).setup());
                }
                break;
            case "type":
                ((TextView) view(arg)).setText(words.length > 2 ? words[2] : "");
                break;
            case "wait":
                for (long left = Long.parseLong(arg); left > 0; left -= 100) {
                    Thread.sleep(Math.min(100, left));
                    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(100, left)));
                    idleLoopers();
                }
                break;
            case "show":
                show(screen().findViewById(android.R.id.content), out);
                break;
            case "back":
                // The top screen is destroyed directly and onBackPressed is never called, although
                // a real back press goes through it first.
                screens.pop().pause().stop().destroy();
                break;
            case "plug":
                glasses = words.length > 2 ? new GlassesStandIn(Integer.parseInt(arg, 16), Integer.parseInt(words[2], 16))
                        : new GlassesStandIn();
                glasses.plug();
                break;
            case "usb":
                if (!HostUsbManager.answer(glasses.device, arg.equals("allow"))) out.append("  no USB permission request\n");
                break;
            case "unplug":
                glasses.unplug();
                break;
            case "key":
                glasses.pressKey(arg.equals("back") ? GlassesStandIn.KEY_BACK : GlassesStandIn.KEY_ENTER);
                Thread.sleep(100); // the key frame reaches the app's reader thread, not a looper
                break;
            default:
                throw new IllegalArgumentException("unknown verb: " + line);
        }
        settle();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("  toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
        }
        if (!screens.isEmpty()) {
            View info = view(screen() instanceof MainActivity ? "et_info" : "tv_result");
            out.append("  ").append(screen() instanceof MainActivity ? "et_info: " : "tv_result: ").append(((TextView) info).getText()).append('\n');
        }
        return out.toString();
    }

    private View view(String id) {
        View view = screen().findViewById(screen().getResources().getIdentifier(id, "id", screen().getPackageName()));
        if (view == null) throw new IllegalArgumentException("no view " + id + " on this screen");
        return view;
    }

    /** Lets the app's handler threads finish what is due, then runs the main looper. */
    private void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            Thread.sleep(30);
            idleLoopers();
        }
    }

    private void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    private void show(View view, StringBuilder out) {
        if (view.getId() != View.NO_ID && view instanceof TextView) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
