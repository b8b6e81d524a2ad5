/*
 * Looks up, for the account of the last login, its block and that block's dealer, each through a
 * stored SQL query with the account ID as its only argument. The cursor is turned into a key-value
 * pair. The class only groups static queries and has no instances or state.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * The blocks (MS320_Block) an account serves (RS124_Block_Account).
 */
public class RS124_Block_AccountEntity
{
    public static class DAO
    {
        /**
         * The signed-in account's block ID and name, or null.
         */
        @Nullable
        public static KeyValueEntity getCurrentAccountBlockIdAndName()
        {
            // Needs a last login: getLastLoginEntity() is dereferenced directly, before the query
            // runs.
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(R.string.sql_fee_get_account_block, VSfaConfig.getLastLoginEntity().getAccountID()));
        }

        /**
         * The dealer ID and name of the signed-in account's block, or null.
         */
        @Nullable
        public static KeyValueEntity getCurrentAccountBlockDealerIDAndName()
        {
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(R.string.sql_fee_get_account_block_dealer, VSfaConfig.getLastLoginEntity().getAccountID()));
        }
    }
}
