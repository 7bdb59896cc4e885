package com.lanbevel.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.RemoteException;
import android.util.Log;

/**
 * The open connection to one granted device, opened through the monitor's UsbManager.
 */
public class UsbControlBlock {
    private static final String TAG = "UsbControlBlock";

    private final USBMonitor mMonitor;
    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;

    public UsbControlBlock(USBMonitor monitor, UsbDevice device) {
        mMonitor = monitor;
        mDevice = device;
        mConnection = monitor.usbManager.openDevice(device);
        if (mConnection == null) {
            Log.e(TAG, "could not open " + monitor.getUsbDeviceInfo(device));
        }
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public synchronized UsbDeviceConnection getConnection() {
        return mConnection;
    }

    /**
     * Closes the connection. A disconnect (the device was detached) also tells the monitor's
     * listener through onDisconnect; closing on unregister does not.
     */
    public synchronized void close(boolean isDisconnect) {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
        if (isDisconnect && mMonitor.mOnDeviceConnectListener != null) {
            try {
                mMonitor.mOnDeviceConnectListener.onDisconnect(mDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
