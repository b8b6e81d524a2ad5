/*
 * A screen that takes all its behaviour from PlainScreenActivity.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class IdentityVerificationListActivity extends PlainScreenActivity
{
}
