/*
 * Shows a long toast asking the user to clock in, but only when the lessee setting, read from the
 * main server, is on.
 */
package net.fentalio.vsfa.v101v.attendance;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * Reminds the user to clock in, when the lessee's settings ask for it (EnableReminderOfAttendance).
 */
public class ReminderOfAttendance {
    public static void startAsync(final String from) {
        // The setting is read on a new thread so the caller is not held up; from only goes to the
        // log.
        new Thread(() -> {
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableReminderOfAttendance", false)) {
                LogEx.i("ReminderOfAttendance", from);
                ToastEx.makeTextAndShowLong("请记得按时考勤");
            }
        }).start();
    }
}
