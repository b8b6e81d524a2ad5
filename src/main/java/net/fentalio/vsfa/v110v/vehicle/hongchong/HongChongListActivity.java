/*
 * A screen that takes all its behaviour from PlainScreenActivity.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class HongChongListActivity extends PlainScreenActivity
{
}
