/*
 * Persists received notifications as a JSON array string under "notificationStringArray", capped
 * by the "maxNumStoredNotifications" setting (default 20). It also keeps a separate array of at
 * most 10 (notificationId, rno) tuples under "notificationTupleArray", which hasNotificationTuple
 * searches for an exact pair. The two readers at the top open the preferences file directly, while
 * storing, clearing and removing go through the SdkUtils setting helpers. Every write reads the
 * whole array, changes it, and writes the whole string back.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.minevel.common.MinevelLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotificationStore {

    /**
     * SimpleDateFormat isn't thread-safe, so it is only used through the synchronized
     * formatTimestamp. The pattern has no zone, so the stored time is in the device's default
     * zone.
     */
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

    synchronized private static String formatTimestamp(Date date) {
        return timestampFormat.format(date);
    }

    static String getStoredNotificationJson(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.quantumgraph.sdk.settings" + context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("notificationStringArray", "[]");
    }

    /**
     * Returns null when the stored string isn't a valid JSON array.
     */
    static JSONArray loadNotificationArray(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.quantumgraph.sdk.settings" + context.getPackageName(), Context.MODE_PRIVATE);
        String notificationArrayStr = prefs.getString("notificationStringArray", "[]");
        JSONArray notificationArray = null;
        try {
            notificationArray = new JSONArray(notificationArrayStr);
        } catch (JSONException e) {
            MinevelLogger.d(e,"Error in loading notificationStorageJson in to array");
        }
        return notificationArray;
    }

    /**
     * Stamps the notification with "qgTimestamp". Below the cap, expired entries are dropped
     * before appending. At or above the cap, it appends and keeps the newest max entries without
     * filtering by expiry. Example: with a cap of 20 and 20 stored, the array grows to 21, start =
     * 1, and indexes 1..20 are kept.
     */
    static void storeNotification(final Context context, JSONObject nObj) {
        if (nObj != null) {
            try {
                nObj.put("qgTimestamp", NotificationStore.formatTimestamp(new Date()));
            } catch (JSONException e) {
                MinevelLogger.d(e, "Exception");
            }
        }

        String notificationArrayStr = SdkUtils.getStringSetting(context,
                "notificationStringArray", "[]");
        long maxNumOfNotifications = SdkUtils.getLongSetting(context,
                "maxNumStoredNotifications", 20);
        JSONArray array = null;
        try {
            array = new JSONArray(notificationArrayStr);

            if (array.length() < maxNumOfNotifications) {
                array = filterUnexpired(context, array, SdkUtils.nowMillis());
                array.put(nObj);
            } else {
                // keep only the newest maxNumOfNotifications entries
                JSONArray nArray = new JSONArray();
                array.put(nObj);
                int start = array.length() - (int) maxNumOfNotifications;
                for (int i = start; i < array.length(); i++) {
                    nArray.put((i-start), array.opt(i));
                }
                array = new JSONArray(nArray.toString());
            }

        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }

        // If parsing failed, array is still null and the stored string is left unchanged.
        if (array != null) {
            SdkUtils.setStringSetting("notificationStringArray", array.toString(), context);
        }

        MinevelLogger.d("Stored Notifications");
        if (null != array) {
            MinevelLogger.d("Number of stored notifications: %d", array.length());
            MinevelLogger.d("Notifications: %s", array);
        }
        MinevelLogger.d("Current time: %d", SdkUtils.nowMillis());
    }

    /**
     * The cap of 10 is fixed, and tuples never expire. With 10 stored, the append makes 11 and
     * start = 1, so the oldest one is dropped.
     */
    static void storeNotificationTuple(Context context, long notificationId, long rno) {
        String notificationArrayStr = SdkUtils.getStringSetting(context,
                "notificationTupleArray", "[]");
        int maxNumOfNotificationTuples = 10;
        JSONArray array = null;
        try {
            JSONObject notificationTuple = new JSONObject();
            notificationTuple.put("notificationId", notificationId);
            notificationTuple.put("rno", rno);

            array = new JSONArray(notificationArrayStr);
            if (array.length() < maxNumOfNotificationTuples) {
                array.put(notificationTuple);
            } else {
                // keep only the newest maxNumOfNotificationTuples entries
                JSONArray nArray = new JSONArray();
                array.put(notificationTuple);
                int start = array.length() - maxNumOfNotificationTuples;
                for (int i = start; i < array.length(); i++) {
                    nArray.put((i-start), array.opt(i));
                }
                array = new JSONArray(nArray.toString());
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notification tuple string in to array");
        }
        if (array != null) {
            SdkUtils.setStringSetting("notificationTupleArray", array.toString(), context);
        }
        if (null != array) {
            MinevelLogger.d("Number of stored notification tuples: %d", array.length());
        }
    }

    /**
     * @return the unexpired notifications, or all of them when push notification storage is enabled
     */
    static JSONArray filterUnexpired(final Context context, JSONArray notificationArray, Long checkTimestamp) {
        // An entry is kept when storage is enabled, or when its "expiry" is later than
        // checkTimestamp. A missing expiry reads as 0, so that entry is dropped unless storage is
        // enabled. Entries that aren't objects are logged and skipped.
        JSONArray filteredNotificationArray = new JSONArray();
        JSONObject notificationJsonObject = null;
        for (int i = 0; i < notificationArray.length(); i++) {
            try {
                Boolean storageEnabled = SdkUtils.getBooleanSetting(context, "pushNotificationStorageEnabled", false);
                notificationJsonObject = notificationArray.getJSONObject(i);
                long expiry = notificationJsonObject.optLong("expiry", 0L);
                if( storageEnabled || expiry > checkTimestamp) {
                    filteredNotificationArray.put(notificationJsonObject);
                }
            } catch (JSONException e) {
                MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
            }
        }
        return filteredNotificationArray;
    }

    /**
     * Only the notification array is reset. The tuple array is left as it is.
     */
    static void clearNotifications(final Context ctx) {
        SdkUtils.setStringSetting("notificationStringArray", "[]", ctx);
    }


    /**
     * The index follows stored order, oldest first, since entries are appended. An index outside
     * the range writes nothing.
     */
    static void removeNotificationAt(final Context ctx, int target) {
        JSONArray notificationArray = loadNotificationArray(ctx);
        JSONArray filteredNotificationArray = new JSONArray();
        if (target >= 0 && target < notificationArray.length()) {
            for (int i = 0; i < notificationArray.length(); i++) {
                if(i != target) {
                    try {
                        filteredNotificationArray.put(notificationArray.get(i));
                    } catch (JSONException e) {
                        MinevelLogger.d(e, "Exception");
                    }
                }
            }
            SdkUtils.setStringSetting("notificationStringArray", filteredNotificationArray.toString(), ctx);
        }
    }

    /**
     * A parse error, a non-object entry or a missing key is logged and gives false.
     */
    static boolean hasNotificationTuple(final Context context, long notificationId, long rno) {
        try {
            String notificationArrayStr = SdkUtils.getStringSetting(context,
                    "notificationTupleArray", "[]");
            JSONArray array = new JSONArray(notificationArrayStr);
            for (int i = 0; i < array.length(); i++  ) {
                JSONObject notificationTuple = array.getJSONObject(i);
                if (notificationId == notificationTuple.getLong("notificationId") && rno == notificationTuple.getLong("rno"))
                    return true;
            }
            return false;
        } catch (Exception e) {
            MinevelLogger.d(e, "Error in loading notificationTuple in to array");
            return false;
        }
    }

}
