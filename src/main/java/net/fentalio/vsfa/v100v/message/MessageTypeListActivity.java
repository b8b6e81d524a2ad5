package net.fentalio.vsfa.v100v.message;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

/**
 * An empty screen whose behaviour all comes from PlainScreenActivity.
 */
public class MessageTypeListActivity extends PlainScreenActivity
{
}
