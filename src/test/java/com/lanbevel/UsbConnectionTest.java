package com.lanbevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbevel.calibration.R;
import com.lanbevel.stubs.GlassesStandIn;
import com.lanbevel.stubs.HostUsbManager;
import com.lanbevel.usb.DeviceFilter;
import com.lanbevel.usb.USBDeviceCheck;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class UsbConnectionTest extends RunningApp {

    @Test
    public void grantedGlassesAnswerTheButtons() throws Exception {
        connect();
        assertTrue(act("click btn_get_volume").contains("toast: 当前Glass 音量: 5"));
    }

    @Test
    public void refusedPermissionLeavesTheAppUnconnected() throws Exception {
        act("plug", "wait 3000", "usb deny", "wait 1000");
        assertTrue(act("click btn_get_volume").contains("toast: 未识别到眼镜，请重新插拔一下~"));
    }

    @Test
    public void unpluggingDisconnects() throws Exception {
        connect();
        assertTrue(act("unplug").contains("toast: 设备已断开连接，请重新插拔USB设备"));
        assertTrue(act("click btn_get_volume").contains("toast: 未识别到眼镜，请重新插拔一下~"));
    }

    @Test
    public void aCommandWaitingAtUnplugLeavesTheNextConnectionWorking() throws Exception {
        connect();
        // Finds the app's command thread by the name HandlerThread and pauses its looper, so the
        // volume-up click is queued but does not run until after the unplug.
        Looper commands = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("HandlerThread")).findFirst().get();
        shadowOf(commands).pause();
        app.screen().findViewById(R.id.btn_set_volume_add).performClick();
        app.glasses().unplug();
        // Delivers the detach broadcast while the command is still waiting.
        ShadowLooper.idleMainLooper();
        shadowOf(commands).unPause();
        connect();
        assertTrue(act("click btn_get_volume").contains("toast: 当前Glass 音量: 5"));
    }

    @Test
    public void devicesOutsideTheFilterAreNeverAsked() throws Exception {
        // Ids 0x1234/0x5678 match no filter entry, so no permission request is stored and usb
        // allow has nothing to answer.
        act("plug 1234 5678", "wait 3000");
        assertFalse(HostUsbManager.wasAsked(app.glasses().device));
        assertTrue(act("usb allow").contains("no USB permission request"));
    }

    @Test
    public void filterListsTheDevicesTheAppAccepts() {
        List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(app.screen(), R.xml.device_filter);
        assertTrue(filters.size() == 4);
        for (DeviceFilter filter : filters) {
            GlassesStandIn glasses = new GlassesStandIn(filter.vendorId, filter.productId);
            assertTrue(filter.matches(glasses.device) && !filter.isExclude && USBDeviceCheck.isMatchDevices(glasses.device));
        }
        assertFalse(filters.get(0).matches(new GlassesStandIn(0x1235, 0x0003).device));
    }
}
