/*
 * Schedules and cancels AlarmManager alarms that start a given Service, one alarm slot per service
 * class. Every PendingIntent is built from an Intent naming only the service class, with request
 * code 0. So cancel, set and setRepeating for the same class all address the same alarm, and a new
 * call replaces the earlier one. Trigger times arrive on the InnerClock timeline and are shifted
 * onto the system wall clock before scheduling. Failures are logged through LogEx and swallowed,
 * so callers get no error back.
 */
package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;

public class AlarmManagerUtils
{
    private static final String TAG = AlarmManagerUtils.class.getSimpleName();

    @SuppressLint("UnspecifiedImmutableFlag")
    public static void cancel(Context context, Class<? extends Service> triggerServiceClass)
    {
        try
        {
            // This must match the Intent used when scheduling. PendingIntent matching ignores
            // extras and flags, so this finds the alarm even if it was set with extras.
            Intent intent = new Intent(context, triggerServiceClass);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null && pendingIntent != null)
                alarmManager.cancel(pendingIntent);
        }
        catch (Throwable e)
        {
            LogEx.e(TAG, "cancel", e);
        }
    }
    /**
     * A null triggerDate throws to the caller, since this overload has no catch. It schedules with
     * no extras, which replaces any extras left by an earlier set for the same class.
     */
    public static void set(Context context, Date triggerDate, Class<? extends Service> triggerServiceClass)
    {
        LogEx.i(TAG, "set", "triggerServiceClass=", triggerServiceClass, "triggerDate=", DateTimeUtils.getFormatedDateTime("dd日 HH:mm:ss", triggerDate));
        set(context, triggerDate.getTime(),triggerServiceClass, null);
    }
    public static void set(Context context,Calendar triggerTime, Class<? extends Service> triggerServiceClass, Bundle extras) {
        LogEx.i(TAG, "set", "triggerServiceClass=", triggerServiceClass, "triggerDate=",DateTimeUtils.getFormatedDateTime("dd日 HH:mm:ss", triggerTime));
        set(context, triggerTime.getTimeInMillis(),triggerServiceClass, extras);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private static void set(Context context, long triggerAtMillis, Class<? extends Service> triggerServiceClass, Bundle extras)
    {
        try
        {
            // Shifts the trigger by the gap between the two clocks so the delay stays the same.
            // With system time 9,000, InnerClock time 10,000 and trigger 12,000, the alarm is set
            // for 9,000 + 12,000 - 10,000 = 11,000, still 2,000 ms away.
            triggerAtMillis = System.currentTimeMillis() + triggerAtMillis - InnerClock.getCurrentTimeMillis();

            Intent intent = new Intent(context, triggerServiceClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(extras != null)
            {
                intent.putExtras(extras);
            }

            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
            // alone. On every version FLAG_UPDATE_CURRENT makes the existing PendingIntent carry
            // the newest Intent's extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
            {
                // From API 23, setExactAndAllowWhileIdle is used so the alarm still fires in Doze.
                // From API 19, plain set() may be deferred, so setExact keeps the time exact.
                // Older versions use set(), which is exact there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                }
            }
        }
        catch (Throwable e)
        {
            LogEx.e(TAG, "set", e);
        }
    }


    @SuppressLint("UnspecifiedImmutableFlag")
    public static void setRepeating(Context context, Date triggerDate, Class<? extends Service> triggerServiceClass, long intervalMillis)
    {
        try
        {
            LogEx.i(TAG, "setAlarmManamger", "triggerServiceClass=", triggerServiceClass, "triggerDate=", DateTimeUtils.getFormatedDateTime("dd日 HH:mm:ss", triggerDate));

            // This applies the same clock shift as the private set. From API 19, setRepeating
            // alarms are inexact, so the first and later firings may drift from newTime and
            // intervalMillis.
            long newTime = System.currentTimeMillis() + triggerDate.getTime() - InnerClock.getCurrentTimeMillis();

            Intent intent = new Intent(context, triggerServiceClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
            {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, newTime, intervalMillis, pendingIntent);
            }
        }
        catch (Throwable e)
        {
            LogEx.e(TAG, "setRepeating", e);
        }
    }



}
