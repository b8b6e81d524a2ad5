/*
 * A screen activity that adds nothing to PlainScreenActivity's inherited behaviour.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

public class JMLBSH_MonthReportListActivity extends PlainScreenActivity
{
}
