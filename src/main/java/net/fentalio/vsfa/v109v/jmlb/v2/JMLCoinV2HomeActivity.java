/*
 * A screen that takes all its behaviour from PlainScreenActivity.
 */
package net.fentalio.vsfa.v109v.jmlb.v2;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class JMLCoinV2HomeActivity extends PlainScreenActivity
{
}
