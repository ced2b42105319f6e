/*
 * Holds the identity, firmware version and battery level of a device and sorts it into a device
 * family by its name. getDeviceType matches the name against fixed strings, and
 * hasThreeSettingsPackets combines that family with the version number. The two shorter
 * constructors fill the missing fields and delegate to the full one.
 */
package com.cynerix.ezio.model;

import java.util.Date;

public class DeviceInfo {

    public int version;
    public int batteryLevel;

    public int userID;
    public String deviceID;
    public String name;
    public String model;
    public Date date;
    public String serialNo;

    public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo) {
        // Defaults: battery level 0 and userID -1.
        this(deviceID, name, model, version,  date, serialNo, 0, -1);
    }

    public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int userID) {
        // Battery level defaults to 0 here.
        this(deviceID, name, model, version,  date, serialNo, 0, userID);
    }

    public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int batteryLevel, int userID) {
        this.deviceID = deviceID;
        this.name = name;
        this.model = model;
        this.version = version;
        this.date = date;
        this.serialNo = serialNo;
        this.userID = userID;
        this.batteryLevel = batteryLevel;
    }

    /**
     * Matching is exact and case-sensitive, and several names share a family: "Newco watch" counts
     * as SMART_GEAR, "Led watch" as FIT_GEAR and "Body sensor" as CRACKER. A null, empty or
     * unmatched name gives UNKNOWN.
     */
    public DeviceType getDeviceType() {

        DeviceType deviceType = DeviceType.UNKNOWN;
        // The null test comes first so equals is never called on a null name.
        if (name == null || name.equals(""))
            deviceType = DeviceType.UNKNOWN;
        else if (name.equals("Fit Gear"))
            deviceType = DeviceType.FIT_GEAR;
        else if (name.equals("Cracker"))
            deviceType = DeviceType.CRACKER;
        else if (name.equals("Smart Gear"))
            deviceType = DeviceType.SMART_GEAR;
        else if (name.equals("Newco watch"))
            deviceType = DeviceType.SMART_GEAR;
        else if (name.equals("Led watch"))
            deviceType = DeviceType.FIT_GEAR;
        else if (name.equals("Body sensor"))
            deviceType = DeviceType.CRACKER;

        return deviceType;

    }

    /**
     * batteryLevel is not part of this text.
     */
    public String toString() {

        return "deviceID:" + deviceID
                + "\nname:" + name
                + "\nmodel:" + model
                + "\nversion:" + version
                + "\ndate:" + date
                + "\nserialNo:" + serialNo
                + "\nuserID:" + userID;
    }

    /**
     * Example: "Newco watch" at version 125 maps to SMART_GEAR and gives true, while "Led watch"
     * at version 53 gives false. CRACKER and UNKNOWN devices never give true.
     */
    public boolean hasThreeSettingsPackets() {
        boolean is = false;
        if (this.getDeviceType() == DeviceType.SMART_GEAR && this.version >= 125) {
            is = true;
        } else if (this.getDeviceType() == DeviceType.FIT_GEAR && this.version >= 54) {
            is = true;
        }
        return is;
    }

    public static enum DeviceType {

        UNKNOWN,
        CRACKER,
        FIT_GEAR,
        SMART_GEAR,
    }
}
