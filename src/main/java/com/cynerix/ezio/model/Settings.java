/*
 * Holds the user's display units, daily goals, sleep times and alert options as public fields. An
 * instance comes either from the default constructor with preset goals and units, or from the full
 * constructor, which sets every field. print writes part of the state to the log.
 */
package com.cynerix.ezio.model;

import com.cynerix.ezio.util.DLog;

import java.util.Date;

public class Settings {

    public final static String TAG = "Settings";

    public static enum Sex {
        FEMALE,
        MALE
    }

    public static enum TimeFormat {
        FORMAT_12,
        FORMAT_24
    }

    public static enum DateFormat {
        FORMAT_MMDD,
        FORMAT_DDMM
    }

    public static enum DistanceUnit {
        MILE,
        KM
    }

    public static enum WeightUnit {
        KG,
        LB
    }

    public static enum HeightUnit {
        CM,
        INCH
    }

    public TimeFormat timeFormat;
    public DistanceUnit distanceUnit;
    public WeightUnit weightUnit;
    public HeightUnit heightUnit;
    public Date lastSyncDate;

    public long timeToBed;       //time to bed
    public long wakeUpTime;      //wake up time
    public long goalExerciseTime;
    public long goalSleep;
    public int goalSteps;
    public int goalDistance;
    public int goalCalories;
    public int window;
    public int sleepAuto;
    public int display;
    public long idleTime;
    public boolean alarmOn;
    public boolean idleTimeOn;
    public boolean vibrationOn;
    public DateFormat dateFormat;
    public boolean hourlyAlertOn;
    public long phoneAlertStartTime;
    public long phoneAlertEndTime;

    /**
     * Fields not set here keep Java defaults: dateFormat is null; sleepAuto, display, idleTime,
     * goalExerciseTime and both phone alert times are 0; alarmOn, vibrationOn and hourlyAlertOn
     * are false.
     */
    public Settings() {
        goalSteps = 10000;
        goalCalories = 2006;
        window = 10;
        timeToBed = 84600;
        wakeUpTime = 21600;
        goalSleep = 28800;
        weightUnit = WeightUnit.KG;
        lastSyncDate = null;
        distanceUnit = DistanceUnit.KM;
        timeFormat = TimeFormat.FORMAT_12;
        idleTimeOn = false;
        heightUnit = HeightUnit.CM;
        goalDistance = 1000;
    }

    /**
     * Callers must keep the argument order exactly. heightUnit comes fourth, goalSleep comes
     * before goalSteps, and goalExerciseTime and goalDistance follow dateFormat. Swapping two
     * arguments of the same type, such as timeToBed and wakeUpTime, still compiles but stores the
     * values in the wrong fields.
     */
    public Settings(final TimeFormat timeFormat, final DistanceUnit distanceUnit, final WeightUnit weightUnit, final HeightUnit heightUnit,
                    final Date lastSyncDate, final long timeToBed, final long wakeUpTime, final long goalSleep,
                    int goalSteps, int goalCalories, int window, int sleepAuto,
                    int display, long idleTime, final boolean alarmOn, final boolean idleTimeOn, final boolean vibrationOn, final DateFormat dateFormat,
                    final long goalExerciseTime, final int goalDistance,
                    final boolean hourlyAlertOn, final long phoneAlertStartTime, final long phoneAlertEndTime) {

        this.timeFormat = timeFormat;
        this.distanceUnit = distanceUnit;
        this.weightUnit = weightUnit;
        this.lastSyncDate = lastSyncDate;
        this.timeToBed = timeToBed;
        this.wakeUpTime = wakeUpTime;
        this.goalSleep = goalSleep;
        this.goalSteps = goalSteps;
        this.goalCalories = goalCalories;
        this.window = window;
        this.sleepAuto = sleepAuto;
        this.display = display;
        this.idleTime = idleTime;
        this.alarmOn = alarmOn;
        this.idleTimeOn = idleTimeOn;
        this.vibrationOn = vibrationOn;
        this.dateFormat = dateFormat;
        this.goalExerciseTime = goalExerciseTime;
        this.goalDistance = goalDistance;
        this.heightUnit = heightUnit;
        this.hourlyAlertOn = hourlyAlertOn;
        this.phoneAlertStartTime = phoneAlertStartTime;
        this.phoneAlertEndTime = phoneAlertEndTime;

    }

    /**
     * Logs at error level through DLog.e. Only the first thirteen fields are written. heightUnit,
     * dateFormat, the alarm, idle, vibration and hourly switches, goalExerciseTime, goalDistance
     * and the phone alert window are left out.
     */
    public void print() {
        DLog.e(TAG, "timeFormat:" + timeFormat);
        DLog.e(TAG, "distanceUnit:" + distanceUnit);
        DLog.e(TAG, "weightUnit:" + weightUnit);
        DLog.e(TAG, "lastSyncDate:" + lastSyncDate);
        DLog.e(TAG, "timeToBed:" + timeToBed);
        DLog.e(TAG, "wakeUpTime:" + wakeUpTime);
        DLog.e(TAG, "goalSteps:" + goalSteps);
        DLog.e(TAG, "goalCalories:" + goalCalories);
        DLog.e(TAG, "goalSleep:" + goalSleep);
        DLog.e(TAG, "window:" + window);
        DLog.e(TAG, "sleepAuto:" + sleepAuto);
        DLog.e(TAG, "display:" + display);
        DLog.e(TAG, "idleTime:" + idleTime);
    }
}
