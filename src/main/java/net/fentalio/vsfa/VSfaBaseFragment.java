/*
 * Subclass of BaseFragment that adds no members of its own.
 */
package net.fentalio.vsfa;

import net.fentalio.framework.BaseFragment;

public class VSfaBaseFragment extends BaseFragment
{
}
