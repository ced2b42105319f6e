/*
 * Relays each posted status-bar notification as a broadcast with the action
 * "com.cynerix.notification". The broadcast carries the source package and the ticker text, and
 * CallMonitorService's notification receiver listens for it. Removed notifications are only
 * logged.
 */
package com.cynerix.ezio.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cynerix.ezio.util.DLog;

public class NotificationService extends NotificationListenerService {

    private String TAG = this.getClass().getSimpleName();
    @Override
    public void onCreate() {
        super.onCreate();
        DLog.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DLog.e(TAG, "onDestroy");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        DLog.e(TAG, "onNotificationPosted");
        DLog.e(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());

        Intent i = new Intent("com.cynerix.notification");
        // Setting the package limits delivery to this app's own receivers.
        i.setPackage(getPackageName());
        i.putExtra("application", sbn.getPackageName());
        // The ticker text may be null, and then the extra is null as well.
        i.putExtra("context", sbn.getNotification().tickerText);
        sendBroadcast(i);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        DLog.e(TAG, "onNotificationRemoved");

    }
}
