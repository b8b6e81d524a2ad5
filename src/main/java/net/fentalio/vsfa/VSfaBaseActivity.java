/*
 * Subclass of BaseActivity that adds no members of its own.
 */
package net.fentalio.vsfa;

import net.fentalio.framework.BaseActivity;

public class VSfaBaseActivity extends BaseActivity
{
}
