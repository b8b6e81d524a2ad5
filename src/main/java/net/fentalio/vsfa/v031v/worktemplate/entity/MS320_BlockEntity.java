/*
 * A block row whose DAO, as shown, always answers false for the current-dealer check.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import net.fentalio.framework.db.BaseEntity;

/**
 * A dealer's block.
 */
public class MS320_BlockEntity extends BaseEntity
{
    public static class DAO
    {
        /** The JMLMP "new four-in-one" dealers; none outside those builds. */
        public static boolean is新四合一OfCurrentDealer4JMLMP()
        {
            return false;
        }
    }
}
