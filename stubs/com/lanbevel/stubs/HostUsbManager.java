package com.lanbevel.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the parts of the system's USB service that Robolectric's ShadowUsbManager lacks:
 * it keeps each permission request with the app's PendingIntent, so that the user's answer goes
 * back as the system sends it, and hands each connection the app opens to the glasses stand-in
 * plugged in as that device.
 */
@Implements(UsbManager.class)
public class HostUsbManager extends ShadowUsbManager {
    private static final Map<String, PendingIntent> requests = new ConcurrentHashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        requests.put(device.getDeviceName(), pendingIntent);
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        GlassesStandIn glasses = GlassesStandIn.plugged(device);
        if (glasses != null) glasses.serve(connection);
        return connection;
    }

    public static boolean wasAsked(UsbDevice device) {
        return requests.containsKey(device.getDeviceName());
    }

    /** The user's answer to the app's request; false when the app asked nothing for the device. */
    public static boolean answer(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent = requests.remove(device.getDeviceName());
        if (pendingIntent == null) return false;
        if (granted) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).grantPermission(device);
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        return true;
    }

    @Resetter
    public static void reset() {
        requests.clear();
        ShadowUsbManager.reset();
    }
}
