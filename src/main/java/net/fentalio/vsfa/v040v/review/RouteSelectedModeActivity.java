package net.fentalio.vsfa.v040v.review;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

/**
 * An empty screen whose behaviour all comes from PlainScreenActivity.
 */
public class RouteSelectedModeActivity extends PlainScreenActivity
{
}
