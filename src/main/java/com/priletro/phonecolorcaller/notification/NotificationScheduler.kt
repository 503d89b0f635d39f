package com.priletro.phonecolorcaller.notification

import android.content.Context
import com.priletro.phonecolorcaller.AppPhoneColorCaller
import com.priletro.phonecolorcaller.R
import com.priletro.phonecolorcaller.preference.PreferenceStore
import java.util.Calendar

/**
 * Keeps the date of the next notification in the preference store.
 */
class NotificationScheduler(private var context: Context, private var baseContext: Context) {
    /**
     *  Reads the DayNotification preference. If its value is -1 it is not initiated yet,
     *  so the date is set to 10:00 seven days from now and stored in the DayNotification preference.
     *  A date that is not in the future is moved one day ahead and stored again.
     *  When notifications are enabled, the data sync preference is set to true.
     */
    fun scheduleNotification() {
        // The stored value is read back through toString().toLong() so it works whether the
        // default Int -1 or a stored Long is returned.
        val scheduledDate = PreferenceStore.getInstance()!!.getValue(AppPhoneColorCaller.getAppInstance()!!.getString(R.string.prefDayNotification), -1)
                .toString().toLong()
        val currentDate = Calendar.getInstance()
        // A clone is used so that changes to the schedule leave currentDate as the moment of
        // comparison.
        val scalendar: Calendar = currentDate.clone() as Calendar
        if (scheduledDate != -1L)
            scalendar.timeInMillis = scheduledDate
        else {
            // Example: first run on a day at 15:30 gives 10:00:00.000 seven days later.
            scalendar.add(Calendar.DATE, 7)
            scalendar.set(Calendar.HOUR_OF_DAY, 10)
            scalendar.set(Calendar.MINUTE, 0)
            scalendar.set(Calendar.SECOND, 0)
            scalendar.set(Calendar.MILLISECOND, 0)
            PreferenceStore.getInstance()!!.putValue(AppPhoneColorCaller.getAppInstance()!!.getString(R.string.prefDayNotification), scalendar.timeInMillis)
        }
        // A past or current date moves forward by only one day, so a date several days old can
        // still be in the past after this step.
        if (scalendar.compareTo(currentDate) <= 0) {
            scalendar.add(Calendar.DATE, 1)
            PreferenceStore.getInstance()!!.putValue(AppPhoneColorCaller.getAppInstance()!!.getString(R.string.prefDayNotification), scalendar.timeInMillis)

        }
        // Notifications count as enabled when the key was never set.
        if (PreferenceStore.getInstance()!!.getValue(AppPhoneColorCaller.getAppInstance()!!.getString(R.string.prefKeyNotification), true) as Boolean) {
            PreferenceStore.getInstance()!!.putValue(AppPhoneColorCaller.getAppInstance()!!.getString(R.string.prefDataSync), true)
        }
    }
}
