/*
 * Hooks for limiting which products a sale may pick. Here they apply no limit and leave the
 * picker's intent unchanged.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * WoShou ordering limits the products a sale may pick; normal sales are not limited.
 */
public class WoShouManager
{
    /** The product group the picker offers; null for all. */
    public static String getCouldSelectSkuList4SellOfNormal(Fragment fragment)
    {
        return null;
    }

    public static void initStartSelectProductActivityIntent(Fragment fragment, Intent intent)
    {
    }
}
