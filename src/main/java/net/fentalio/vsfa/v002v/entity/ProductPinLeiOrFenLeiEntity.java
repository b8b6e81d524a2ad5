/*
 * A product group (category) entity whose Dao turns a group key into its display name with a
 * resource SQL query. If the query yields a blank name, the key itself is shown instead.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * A product group (category) of the products.
 */
public class ProductPinLeiOrFenLeiEntity extends BaseEntity
{
    public static class Dao extends BaseEntityDao<ProductPinLeiOrFenLeiEntity>
    {
        public Dao(Context context)
        {
            super(context);
        }

        /** The group's name; the key itself when it has none. */
        public String getBelongNameByBelongKey(String productBelongKey)
        {
            // Example: key "B01" with no name found returns "B01"; a null key becomes the no-null
            // form of null.
            return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(DBHelper.getStringByArgs(R.string.sql_get_product_belong_name, productBelongKey), TextUtils.valueOfNoNull(productBelongKey));
        }
    }
}
