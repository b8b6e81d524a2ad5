/*
 * An empty screen whose behaviour all comes from PlainScreenActivity.
 */
package net.fentalio.vsfa.v030v.main;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class UpdateMyDetailInfoActivity extends PlainScreenActivity
{
}
