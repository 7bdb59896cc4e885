/*
 * Singleton that finds USB devices matching the filters from R.xml.device_filter, requests
 * permission to use them and reports the outcome to one OnDeviceConnectListener. register installs
 * a broadcast receiver and starts a handler thread. On that thread, requestPermissionRunnable
 * polls every two seconds: it rebuilds requestDevices from the matched devices not yet in
 * mHasPermissions, then calls checkUsbPermission for each while readyForGetPermission holds. A
 * grant, whether already held or delivered by broadcast, goes through processConnect, which
 * creates or reuses a UsbControlBlock in mCtrlBlocks and records the permission. A detach closes
 * and drops that block. mAsyncHandler exists only after register, and every listener callback is
 * posted to it.
 */
package com.lanbevel.usb;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.lanbevel.calibration.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class USBMonitor {
    private static final String TAG = "USBMonotor";
    private static final String ACTION_USB_PERMISSION = "com.gzshixinag.dofservice.USB_PERMISSION";
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built monitor.
     */
    private static volatile USBMonitor instance = null;
    private Handler mAsyncHandler;
    /**
     * Filled once in the constructor; when the list is empty, getDeviceList accepts every attached
     * device.
     */
    private List<DeviceFilter> mDeviceFilters = new ArrayList<DeviceFilter>();
    public OnDeviceConnectListener mOnDeviceConnectListener;
    public UsbManager usbManager;
    /**
     * One control block per permitted device; created in processConnect and closed and removed on
     * detach or unregister.
     */
    public ConcurrentHashMap<UsbDevice, UsbControlBlock> mCtrlBlocks = new ConcurrentHashMap<>();
    private UsbEventReceiver usbEventReceiver;
    // usb请求列表
    public ConcurrentLinkedQueue<UsbDevice> requestDevices = new ConcurrentLinkedQueue<>();
    // 已经获取到usb权限列表
    private final SparseArray<WeakReference<UsbDevice>> mHasPermissions = new SparseArray<>();

    /**
     * Cleared when a permission dialog is requested and set again on the permission result or a
     * detach, so the poll does not start another request while one is pending.
     */
    private boolean readyForGetPermission = true;

    private WeakReference<Context> mWeakContext;

    /**
     * Built in register; checkUsbPermission passes it to requestPermission so the answer arrives
     * as an ACTION_USB_PERMISSION broadcast.
     */
    private PendingIntent mPermissionIntent = null;

    /**
     * Only a weak reference to the context is kept, so later uses of mWeakContext depend on that
     * context still being alive.
     */
    private USBMonitor(final Context context, final OnDeviceConnectListener listener) {

        if (listener == null)
            throw new IllegalArgumentException("OnDeviceConnectListener should not null.");

        mOnDeviceConnectListener = listener;
        mWeakContext = new WeakReference<Context>(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        mDeviceFilters.clear();
        final List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);
        if (filters != null && !filters.isEmpty()) {
            mDeviceFilters.addAll(filters);
        }
    }

    /**
     * The arguments are used only on the first call; later calls return the existing monitor and
     * ignore both until release clears it.
     */
    public static USBMonitor getInstance(final Context context, final OnDeviceConnectListener listener) {
        if (instance == null) {
            synchronized (USBMonitor.class) {
                if (instance == null) {
                    instance = new USBMonitor(context, listener);
                }
            }
        }
        return instance;
    }

    public String getUsbDeviceInfo(UsbDevice usbDevice) {
        return String.format("{ deviceName = %s, vendorId = %d ,productId = %d }", usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId());
    }

    /**
     * Adds or removes the device key and returns hasPermission unchanged; an existing entry is
     * kept rather than replaced.
     */
    private boolean updatePermission(final UsbDevice device, final boolean hasPermission) {
        final int deviceKey = getDeviceKeyName(device).hashCode();
        synchronized (mHasPermissions) {
            if (hasPermission) {
                if (mHasPermissions.get(deviceKey) == null) {
                    mHasPermissions.put(deviceKey, new WeakReference<UsbDevice>(device));
                }
            } else {
                mHasPermissions.remove(deviceKey);
            }
        }
        return hasPermission;
    }

    private boolean hasGrantedPermission(final UsbDevice device) {
        final int deviceKey = getDeviceKeyName(device).hashCode();
        synchronized (mHasPermissions) {
            return mHasPermissions.get(deviceKey) != null;
        }
    }

    /**
     * Joins ids and class fields with '#', e.g. vendor 10, product 2 and class, subclass and
     * protocol 0 give "10#2#0#0#0".
     */
    public static final String getDeviceKeyName(final UsbDevice device) {
        return device.getVendorId() + "#" + device.getProductId() + "#" + device.getDeviceClass() + "#"
                + device.getDeviceSubclass() + "#" + device.getDeviceProtocol();
    }

    /**
     * Only the first call installs the receiver and permission intent, but every call creates a
     * new handler and schedules the first poll one second later.
     */
    public void register() {
        if (usbEventReceiver == null) {
            usbEventReceiver = new UsbEventReceiver();
            IntentFilter usbDeviceStateFilter = new IntentFilter();
            usbDeviceStateFilter.addAction(ACTION_USB_PERMISSION);
            usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Only permission results and detaches are subscribed here.
            mWeakContext.get().registerReceiver(usbEventReceiver, usbDeviceStateFilter);

            final Context context = mWeakContext.get();
            if (context != null) {
                mPermissionIntent = PendingIntent.getBroadcast(mWeakContext.get(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            }
        }

        // USB监听的handler
        mAsyncHandler = HandlerThreadHandler.createHandler(USBMonitor.class.getSimpleName());
        this.mAsyncHandler.postDelayed(requestPermissionRunnable, 1000);
    }

    public void unregister() {
        if (usbEventReceiver != null) {
            mWeakContext.get().unregisterReceiver(usbEventReceiver);
            usbEventReceiver = null;
        }

        // Each block is removed and closed with false, unlike the close(true) on detach; an
        // exception ends the loop, and the clear below drops whatever remains.
        Set<UsbDevice> keys = mCtrlBlocks.keySet();
        if (keys != null) {
            try {
                for (UsbDevice key : keys) {
                    mCtrlBlocks.remove(key).close(false);
                }
            } catch (final Exception e) {
                Log.e(TAG, "unregister clear usbCtrlBLock:" + e.getLocalizedMessage());
            }
        }
        mCtrlBlocks.clear();

        try {
            if (requestPermissionRunnable != null)
                mAsyncHandler.removeCallbacks(requestPermissionRunnable);
            mAsyncHandler.removeCallbacksAndMessages(null);
            // Quitting the looper ends the handler thread and with it the poll; a later register
            // builds a new one.
            mAsyncHandler.getLooper().quit();
        } catch (final Exception e) {
            Log.e(TAG, "unregister remove Handler callback: " + e.getLocalizedMessage());
        }
        mPermissionIntent = null;
        requestDevices.clear();
    }

    /**
     * 查找连接的usb设备，并添加到请求usb权限列表
     */
    private void traverseAllUsbPermission() {
        // Rebuilt on every poll, so entries added on attach or left from the last poll are
        // replaced by the current matched list.
        requestDevices.clear();
        final List<UsbDevice> devices = getMatchedDeviceList();
        if (devices.isEmpty()) return;
        Log.d(TAG, " 1 add matched devices to list--------}");
        for (final UsbDevice device : devices) {
            boolean requestNow = true;
            if (!requestNow) {
                Log.d(TAG, " dont need request usb now :" + getUsbDeviceInfo(device));
                continue;
            }
            // Devices already in mHasPermissions are skipped until a detach or a denial removes
            // them.
            boolean hasGranted = hasGrantedPermission(device);
            if (hasGranted) {
                Log.d(TAG, " device has been connected :" + getUsbDeviceInfo(device));
                continue;
            }
            requestDevices.add(device);
        }
    }

    /**
     * 判断 usb是否有权限，没有就请求usb权限
     */
    private synchronized void checkUsbPermission(UsbDevice usbDevice) {
        // While the app lacks camera permission, video-class devices are skipped entirely.
        boolean isCameraPresent = isCameraDevicePresent(usbDevice);
        if (isCameraPresent) return;
        try {
            // An already-permitted device connects at once; otherwise the system dialog is
            // requested and the poll holds further requests until its broadcast arrives.
            if (usbManager.hasPermission(usbDevice)) {
                Log.d(TAG, "dbg 3 has get permission :" + getUsbDeviceInfo(usbDevice));
                processConnect(usbDevice);
            } else {
                Log.d(TAG, "dbg 4 请求设备权限：" + getUsbDeviceInfo(usbDevice));
                readyForGetPermission = false;
                usbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only apps targeting API 28 or higher are checked for CAMERA; below that this returns true.
     */
    private Boolean isCameraPermissionGranted() {
        ApplicationInfo aInfo = mWeakContext.get().getApplicationInfo();

        if (aInfo.targetSdkVersion >= Build.VERSION_CODES.P) {
            int allowed = mWeakContext.get().checkPermission(Manifest.permission.CAMERA,
                    android.os.Process.myPid(), android.os.Process.myUid());
            if (PackageManager.PERMISSION_DENIED == allowed) {
                Log.e(TAG, "Camera permission required for USB video class devices");
                return false;
            }
        }
        return true;
    }

    /**
     * 没有相机权限时，判断是否为视频类设备
     */
    private Boolean isCameraDevicePresent(UsbDevice device) {
        if (isCameraPermissionGranted()) {
            return false;
        }

        // Checks the device class first and then each interface, so a device that declares video
        // only on an interface is still caught.
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }

        return false;
    }

    List<UsbDevice> getMatchedDeviceList() {
        return getDeviceList(mDeviceFilters);
    }

    /**
     * Each device is tested against the filters in order, and the first match decides: the device
     * is added unless that filter is isExclude, and no later filter is tried. A device that no
     * filter matches is left out.
     */
    private List<UsbDevice> getDeviceList(final List<DeviceFilter> filters) {
        final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        if (deviceList != null) {
            if ((filters == null) || filters.isEmpty()) {
                result.addAll(deviceList.values());
            } else {
                for (final UsbDevice device : deviceList.values()) {
                    for (final DeviceFilter filter : filters) {
                        if ((filter != null) && (filter.matches(device))) {
                            if (!filter.isExclude) {
                                result.add(device);
                            }
                            break;
                        }
                    }
                }
            }
        }
        for (UsbDevice device : result) {
            Log.d(TAG, "findDevice：" + getUsbDeviceInfo(device));
        }
        return result;
    }

    private class UsbEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (action == null) return;

            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts that carry no device extra are ignored.
            if (device == null) return;

            switch (action) {
                case ACTION_USB_PERMISSION: {
                    // The broadcast extra and a fresh hasPermission check must both be true before
                    // connecting.
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && usbManager.hasPermission(device);
                    // Both outcomes re-enable readyForGetPermission so the next poll can ask for
                    // another device.
                    if (hasPermission) {
                        Log.d(TAG, "dbg 5: User Grant Permission SUCCESS： " + getUsbDeviceInfo(device));
                        processConnect(device);
                        readyForGetPermission = true;
                    } else {
                        Log.e(TAG, "dbg 6 USB Device Granted FAILED：" + getUsbDeviceInfo(device));
                        processCancel(device);
                        readyForGetPermission = true;
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    // usb设备插入时不在此处请求权限，只加入请求列表
                    Log.d(TAG, "dbg ACTION_USB_DEVICE_ATTACHED:" + getUsbDeviceInfo(device));
                    // Only devices accepted by USBDeviceCheck are queued, though the next poll
                    // rebuilds the queue anyway.
                    if (USBDeviceCheck.isMatchDevices(device)) {
                        requestDevices.add(device);
                        processAttach(device);
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    Log.e(TAG, "dbg ACTION_USB_DEVICE_DETACHED:" + getUsbDeviceInfo(device));
                    // Re-enabled here too, so a device pulled while its dialog is open does not
                    // hold back later requests.
                    readyForGetPermission = true;
                    processDettach(device);
                    break;
                }
            }
        }
    }

    private Runnable requestPermissionRunnable = new Runnable() {
        @Override
        public void run() {
            traverseAllUsbPermission();

            if (!requestDevices.isEmpty()) {
                // The concurrent queue's iterator is weakly consistent, so processConnect may
                // remove entries during this loop without error.
                for (UsbDevice usbDevice : requestDevices) {
                    if (readyForGetPermission)
                        checkUsbPermission(usbDevice);
                }
            }

            // Reschedules itself every two seconds until unregister removes it or quits the
            // looper.
            mAsyncHandler.postDelayed(this, 2000);
        }
    };

    private void processConnect(final UsbDevice device) {

        // Block creation and the listener call run on the handler thread, while the queue removal
        // and permission record below happen at once on the calling thread.
        mAsyncHandler.post(() -> {
                    UsbControlBlock ctrlBlock = mCtrlBlocks.get(device);
                    if (ctrlBlock == null) {
                        // An existing block for the same UsbDevice key is reused, so repeated
                        // grants do not create a second one.
                        ctrlBlock = new UsbControlBlock(USBMonitor.this, device);
                        mCtrlBlocks.put(device, ctrlBlock);
                    }
                    if (mOnDeviceConnectListener != null) {
                        try {
                            mOnDeviceConnectListener.onConnect(device, ctrlBlock);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        requestDevices.remove(device);
        updatePermission(device, true);
    }

    private void processCancel(final UsbDevice device) {
        // Forgetting the permission lets the next poll queue the device again.
        updatePermission(device, false);
        if (mOnDeviceConnectListener != null) {
            mAsyncHandler.post(() -> mOnDeviceConnectListener.onCancel(device));
        }
    }

    @Deprecated
    private void processAttach(final UsbDevice device) {
        if (mOnDeviceConnectListener != null) {
            mAsyncHandler.post(() -> mOnDeviceConnectListener.onAttach(device));
        }
    }

    private void processDettach(final UsbDevice device) {
        updatePermission(device, false);
        // The block is removed from the map and closed before the detach callback is posted.
        final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device);
        if (ctrlBlock != null) {
            ctrlBlock.close(true);
        }
        if (mOnDeviceConnectListener != null) {
            mAsyncHandler.post(() -> mOnDeviceConnectListener.onDettach(device));
        }

    }

    /**
     * Clears only the singleton reference; the receiver, handler and blocks stay until unregister
     * runs.
     */
    public void release() {
        instance = null;
    }

    /**
     * True while any device is connected or still waiting for permission.
     */
    public boolean hasUsbDevice() {
        return !mCtrlBlocks.isEmpty() || !requestDevices.isEmpty();
    }

    public boolean hasRequestUsbDevice() {
        return !requestDevices.isEmpty();
    }

    /**
     * Requests every queued device without checking readyForGetPermission, so several requests can
     * be made in a row.
     */
    public void requestUsbPermission() {
        for (UsbDevice usbDevice : requestDevices) {
            checkUsbPermission(usbDevice);
        }
    }

    /**
     * onAttach, onConnect, onCancel and onDettach are posted to mAsyncHandler and run on its
     * thread.
     */
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onUsbDeviceGranted(int deviceType, boolean hasPermission) throws RemoteException;

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock) throws RemoteException;

        void onDettach(UsbDevice device);

        void onDisconnect(UsbDevice device) throws RemoteException;

        void onCancel(UsbDevice device);
    }
}
