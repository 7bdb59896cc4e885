/*
 * Holds a main device type string and a device count, and prints both through toString for
 * logging.
 */
package com.lanbevel.bean;

public class DeviceInfo {
    public String mainDeviceType;
    public int deviceNums;

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "mainDeviceType='" + mainDeviceType + '\'' +
                ", deviceNums=" + deviceNums +
                '}';
    }
}
