/*
 * Classifies USB devices by exact vendor and product id pairs into the int constants declared
 * here. Each isX test matches one pair, except isG5_OV580, which accepts either of two. isG3
 * delegates to isG310, so getDeviceSeries and getDeviceType hinge on the same pair, while
 * isMatchDevices also admits both G5 families.
 */
package com.lanbevel.usb;

import android.hardware.usb.UsbDevice;

public class USBDeviceCheck {

    /**
     * Series codes returned by getDeviceSeries; G310 is also the code that getDeviceType returns.
     */
    public final static int UNKNOWN = 201;
    public final static int G310 = 1;
    public final static int G3 = 100;

    public static final int G310_VENDOR_ID = 0X1235;
    public static final int G310_PRODUCT_ID = 0X0002;

    public static final int G5_OV580_VENDOR_ID = 0X05A9;
    public static final int G5_OV580_PRODUCT_ID = 0X0F87;

    // ov580 的另一组 productId
    public static final int G5_OV580_BMX_VENDOR_ID = 0X05A9;
    public static final int G5_OV580_BMX_PRODUCT_ID = 0X0680;

    public static final int G5_RK2108_VENDOR_ID = 0X2207;
    public static final int G5_RK2108_PRODUCT_ID = 0X0007;


    public static final boolean isG310(int vendorId, int productId) {
        return G310_VENDOR_ID == vendorId && G310_PRODUCT_ID == productId;
    }

    public static final boolean isG5_OV580(int vendorId, int productId) {
        return (G5_OV580_VENDOR_ID == vendorId && G5_OV580_PRODUCT_ID == productId)
                || (G5_OV580_BMX_VENDOR_ID == vendorId && G5_OV580_BMX_PRODUCT_ID == productId);
    }

    public static final boolean isG5_RK2108(int vendorId, int productId) {
        return G5_RK2108_VENDOR_ID == vendorId && G5_RK2108_PRODUCT_ID == productId;
    }


    public static final boolean isG3(int vendorId, int productId) {
        return isG310(vendorId, productId);
    }

    /**
     * Returns G3 for the G310 pair and UNKNOWN for every other pair, including the G5 devices that
     * isMatchDevices accepts.
     */
    public static final int getDeviceSeries(UsbDevice usbDevice) {
        int deviceSeries = UNKNOWN;
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        if (isG3(vendorId, productId)) {
            deviceSeries = G3;
        }

        return deviceSeries;
    }

    /**
     * Returns 0, not UNKNOWN, when the pair does not match.
     */
    public static final int getDeviceType(int vendorId, int productId) {
        int deviceType = 0;

        if (isG310(vendorId, productId)) {
            deviceType = G310;
        }

        return deviceType;
    }


    /**
     * Null-safe; USBMonitor calls it to decide whether an attached device is queued for
     * permission.
     */
    public static final boolean isMatchDevices(UsbDevice usbDevice) {
        if (usbDevice == null) return false;

        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        return isG310(vendorId, productId)
                || isG5_OV580(vendorId, productId)
                || isG5_RK2108(vendorId, productId);
    }


}
