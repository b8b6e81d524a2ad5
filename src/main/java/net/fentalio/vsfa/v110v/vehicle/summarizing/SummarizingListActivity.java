/*
 * A screen with nothing of its own; all of its behaviour comes from PlainScreenActivity.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class SummarizingListActivity extends PlainScreenActivity
{
}
