/*
 * A screen that takes all its behaviour from PlainScreenActivity.
 */
package net.fentalio.vsfa.v109v.jmlb.v1;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class JMLCoinHomeActivity extends PlainScreenActivity
{
}
