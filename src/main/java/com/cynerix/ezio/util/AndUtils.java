/*
 * Static helpers with no shared state, for byte conversion, thread checks and calendar arithmetic
 * in the default time zone.
 */
package com.cynerix.ezio.util;

import android.os.Looper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AndUtils {

	public static byte[] toByteArray(List<Byte> bytes) {
		byte[] array = new byte[bytes.size()];
		for (int i = 0; i < array.length; i++) {
			// Each Byte is unboxed in list order, so the list must hold no null elements.
			array[i] = bytes.get(i);
		}
		return array;
	}

	public static boolean isMainThread() {
		// Compares Looper identity; a thread without a looper gets null and so returns false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Hex text of the bytes, such as "EE EE 00"; null gives "".
	 */
	public static String stringFromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				// & 0xFF maps negative bytes to 0 to 255: (byte) -18 becomes 238 and prints as EE.
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * month is 1 for January.
	 */
	public static Date getDateByInt(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// clear drops the current time-of-day fields, so the result is midnight at the start of
		// that day in the default time zone.
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar.getTime();
	}

	/**
	 * Whole years from the date of birth to today.
	 */
	public static int getAge(Date dateOfBirth) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(dateOfBirth);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// One year comes off when this year's birthday has not yet come. A birthday in month 6 on
		// day 15, checked in month 6 on day 10, is the same month with an earlier day, so age is
		// decremented.
		if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}
}
