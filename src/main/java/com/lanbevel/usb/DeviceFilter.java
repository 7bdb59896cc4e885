/*
 * Builds usb-device filters from an xml resource and matches a UsbDevice against one of them.
 * getDeviceFilters walks the parser's events and makes one filter for each usb-device start tag,
 * reading both ids through readId, where a missing attribute becomes -1 and so matches any device.
 * A parse error is logged, the filters made before it are returned, and the parser is closed
 * either way.
 */
package com.lanbevel.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One usb-device entry of an xml resource: vendor-id and product-id (decimal or 0x hex), and
 * exclude="true" for devices that are to be left out. A missing id matches any device.
 */
public class DeviceFilter {
    private static final String TAG = "DeviceFilter";

    public final int vendorId;
    public final int productId;
    /**
     * matches never reads this flag, so a caller has to check it to leave a device out.
     */
    public final boolean isExclude;

    public DeviceFilter(int vendorId, int productId, boolean isExclude) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.isExclude = isExclude;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            // Only usb-device start tags count; end tags, text and other tags are passed over.
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // parseBoolean gives false for a missing exclude (null) and for any text but
                    // "true" in any case.
                    filters.add(new DeviceFilter(readId(parser, "vendor-id"), readId(parser, "product-id"),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "exclude"))));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceFilters: " + e.getLocalizedMessage());
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int readId(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Integer.decode takes decimal or a 0x prefix, so "0x10" and "16" both give 16.
        return value == null ? -1 : Integer.decode(value);
    }

    public boolean matches(UsbDevice device) {
        return (vendorId == -1 || vendorId == device.getVendorId())
                && (productId == -1 || productId == device.getProductId());
    }
}
