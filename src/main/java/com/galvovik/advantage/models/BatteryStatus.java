/*
 * Holds a battery level and a state word. Platform BatteryManager status ints are turned into one
 * of four strings when stored, so readers of state never see the raw constant.
 */
package com.galvovik.advantage.models;

import android.os.BatteryManager;

import com.galvovik.advantage.annotations.Label;

//Battery status object
public class BatteryStatus {

    @Label(name = "level")
    public int level;

    @Label(name = "state")
    public String state = "";

    /**
     * State becomes "unknown" and level stays at its default 0.
     */
    public BatteryStatus() {
        setBatteryState(BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    public BatteryStatus(int level, int state) {
        setBatteryLevel(level);
        setBatteryState(state);
    }

    /**
     * Charging gives "charging", full gives "full", and both discharging and not-charging give
     * "unplugged". BATTERY_STATUS_UNKNOWN or any other int, say 99, falls to default and gives
     * "unknown".
     */
    public void setBatteryState(int state) {
        switch (state) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                this.state = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                this.state = "full";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                this.state = "unplugged";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                this.state = "unknown";
                break;
        }
    }

    public String getBatteryState() {
        return this.state;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.level = batteryLevel;
    }


    public int getBatteryLevel() {
        return this.level;
    }
}
