/*
 * Keeps per-app notification switches keyed by NotificationType, each tied to a package name and a
 * preference key. setUp must run first. It stores the context and builds the map, reading each
 * switch from shared preferences with on as the default. Callers look a switch up by type or by an
 * incoming package name and change it in memory with setIsOnByType. save then persists all of the
 * switches together.
 */
package com.cynerix.ezio.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynerix.ezio.model.Notification;
import com.cynerix.ezio.model.Notification.NotificationType;
import com.cynerix.ezio.util.DLog;

import java.util.HashMap;
import java.util.Map;

public class NotificationManager {

	public static final String TAG = "NotificationManager";
	private static NotificationManager instance;

	public static synchronized NotificationManager getInstance() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}

	/**
	 * The map is null until setUp runs, and every lookup and save dereferences it.
	 */
	private HashMap<NotificationType, Notification> notifications;

	private void setUpNotifications() {
		
		notifications = new HashMap<NotificationType, Notification>();
		// The first argument is both the notification name and its preference key. The second is
		// the package prefix that getIsOnByPackageName matches against.
		notifications.put(NotificationType.WHATS_APP, makeNotification("whats_app_notification", "com.whatsapp"));//com.whatsapp
		notifications.put(NotificationType.WE_CHAT, makeNotification("we_chat_notification", "com.tencent.mm"));
		notifications.put(NotificationType.LINE, makeNotification("line_notification", "jp.naver.line.android"));//jp.naver.line.android
		notifications.put(NotificationType.QQ, makeNotification("qq_notification", "com.tencent.mobileqq"));//com.tencent.mobileqq
		notifications.put(NotificationType.EMAIL, makeNotification("email_notification", "com.android.email"));//com.android.email
		notifications.put(NotificationType.GMAIL, makeNotification("gmail_notification", "com.google.android.gm"));//com.google.android.gm
		notifications.put(NotificationType.TWITTER, makeNotification("twitter_notification", "com.twitter"));//com.twitter		
		notifications.put(NotificationType.FACEBOOK, makeNotification("facebook_notification", "com.facebook")); 		
		notifications.put(NotificationType.SKYPE, makeNotification("skype_notification", "com.skype"));		
	}

	public Notification makeNotification(String name, String packageName) {
		// getIsOn reads preferences through the context, so setUp stores the context before it
		// builds the map.
		return Notification.build(name, packageName, getIsOn(name));
	}

	Context context;

	public void setUp(Context context) {
		this.context = context;
		setUpNotifications();
	}

	public void save() {
		
		SharedPreferences pref = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		for (Map.Entry<NotificationType, Notification> entry : notifications.entrySet()) {
			Notification notification = entry.getValue();
			// Every entry is rewritten under its name key, including entries that did not change.
			// commit writes synchronously.
			editor.putBoolean(notification.name, notification.isOn);
		}

		editor.commit();
	}

	private boolean getIsOn(String name) {
		SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		// A missing key defaults to true, so every app starts switched on until the user turns it
		// off and save runs.
		return sp.getBoolean(name, true);
	}

	/**
	 * Matches by whole package name segments, so "com.twitter.android" matches "com.twitter" and
	 * "com.google.android.gms" does not match "com.google.android.gm". An unmatched package
	 * returns false. If prefixes ever overlap, the first hit in HashMap order wins.
	 */
	public boolean getIsOnByPackageName(String packageName) {
		DLog.e(TAG, "getIsOnByPackageName"+packageName);	
		boolean isOn = false;
		for (Map.Entry<NotificationType, Notification> entry : notifications.entrySet()) {
			Notification notification = entry.getValue();
			
			DLog.e(TAG, "getIsOnByPackageName"+notification.packageName+" isOn"+notification.isOn);
			
			if (packageName.equals(notification.packageName) || packageName.startsWith(notification.packageName + "."))
			{				
				DLog.e(TAG, "getIsOnByPackageName(B)"+notification.packageName+" isOn"+notification.isOn);
				isOn=notification.isOn;					
				break;				
			}
		}
		return isOn;
	}

	public boolean getIsOnByType(NotificationType type) {
		boolean isOn = false;
		// An unknown type finds no entry, and the method returns false.
		Notification notification = notifications.get(type);
		
		if (notification != null) {
			isOn = notification.isOn;
		}
		
		DLog.e(TAG, "getIsOnByType:"+type+":"+isOn);
		
		return isOn;
	}
	
	public void setIsOnByType(NotificationType type, boolean on) {
		Notification notification = notifications.get(type);
		
		// An unknown type is ignored. A known change stays in memory only until save writes it
		// out.
		if (notification != null) {
			DLog.e(TAG, "setIsOnByType:"+type+":"+on);
			notification.isOn = on;
		}
	}

}
