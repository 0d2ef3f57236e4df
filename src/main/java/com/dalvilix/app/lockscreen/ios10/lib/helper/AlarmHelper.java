/*
 * Builds a short text for the device's next alarm, or an empty string when there is none or the
 * lookup fails.
 */
package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;

import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
Contains helper method related with alarms.
 */
public class AlarmHelper {

    // Logging
    private static final String TAG = AlarmHelper.class.getSimpleName();

    public static String getNextAlarm(Context context) {
        String nextAlarm;
        try {
            nextAlarm = "";
            // From Lollipop the next alarm clock comes from AlarmManager as a trigger time;
            // earlier versions read the system's preformatted next-alarm setting.
            if (Utils.checkIsLollipop()) {
                // "hh:mm a EEE" uses the default locale and time zone, e.g. "07:30 AM Mon".
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a EEE");
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                AlarmManager.AlarmClockInfo alarmInfo = am.getNextAlarmClock();
                if (alarmInfo == null) {
                    return nextAlarm;
                }
                Date nextAlarmDate = new Date(alarmInfo.getTriggerTime());
                nextAlarm = sdf.format(nextAlarmDate);
            } else {
                nextAlarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
            }
            // Null, empty and thrown cases all return an empty string, so only a real alarm gets
            // the prefix, giving e.g. "Alarm @ 07:30 AM Mon".
            if (nextAlarm == null || nextAlarm.equals("")) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        nextAlarm = "Alarm @ " + nextAlarm;
        return nextAlarm;
    }

}
