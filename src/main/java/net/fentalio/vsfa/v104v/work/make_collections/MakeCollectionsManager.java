/*
 * Keeps the collection step's values in a BaseState store named per visit; for visit V1 the store
 * is Work_V1_MakeCollections, so visits never share values.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import androidx.annotation.Nullable;

import net.fentalio.framework.BaseState;
import net.fentalio.vsfa.VSfaApplication;

/**
 * The visit's collection step state: the sale number being paid, and which step's data changed
 * since the collection was made.
 */
public class MakeCollectionsManager extends BaseState
{
    public MakeCollectionsManager(String visitRecordId)
    {
        super(VSfaApplication.getInstance(), "Work_" + visitRecordId + "_MakeCollections");
    }

    /** The sale number whose payment is under way; null when none. */
    @Nullable
    public String getLastPayingSaleNumber()
    {
        return getString("LastPayingSaleNumber", null);
    }

    public void whenOnRelatedWorkStepDataMaybeChanged(String workStepTitle)
    {
        // The same key is written on each call, so only the latest title is kept.
        putString("ChangedWorkStepTitle", workStepTitle).commit();
    }
}
