/*
 * Has no column accessors. Rows are written only as whole lists through the DAO, into the table
 * named by TABLE_NAME.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A row of MS468_FeeAgreementDtl_PXAudit.
 */
public class MS468_FeeAgreementDtl_PXAuditEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS468_FeeAgreementDtl_PXAudit";

    public static class DAO extends BaseEntityDao<MS468_FeeAgreementDtl_PXAuditEntity>
    {
        public DAO(Context context)
        {
            // The base DAO gets only the context; save names the table itself on every call.
            super(context);
        }

        public void save(java.util.List<MS468_FeeAgreementDtl_PXAuditEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
