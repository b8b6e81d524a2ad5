/*
 * A screen that takes all its behaviour from PlainScreenActivity.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class DailyWorkListActivity extends PlainScreenActivity
{
}
