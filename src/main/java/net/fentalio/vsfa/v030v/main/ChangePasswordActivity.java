/*
 * Opens the change-password screen from the tracked current Activity, passing the user name as the
 * UserName extra.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Intent;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class ChangePasswordActivity extends PlainScreenActivity
{
    public static void start(String userName)
    {
        ActivityTracker.requireActivity().startActivity(new Intent(ActivityTracker.requireActivity(), ChangePasswordActivity.class)
                .putExtra("UserName", userName));
    }
}
