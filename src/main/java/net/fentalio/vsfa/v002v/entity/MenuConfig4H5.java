/*
 * Turns one configured menu and a page code into a MenuItem tile that opens WebActivity. The tile
 * gets a fixed icon, the menu's name as its label and title, and the menu URL as its push key. The
 * page address is the server path "/H5/Module/<code>/index.html", resolved through ServerConfig.
 */
package net.fentalio.vsfa.v002v.entity;

import android.app.Activity;
import android.os.Bundle;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;

/**
 * Menus configured as "H5;code": a tile that opens the server's page of that code in WebActivity.
 */
public class MenuConfig4H5
{
    public static MenuItem getHtml5MenuItem(int tabIndex, Activity activity, MenuConfig menu, String code)
    {
        MenuItem lItem = new MenuItem();
        lItem.Name = menu.getMenuName();
        lItem.ImageResId = R.drawable.ic_review_finance;
        lItem.ClassType = WebActivity.class;
        // The menu URL doubles as the push key, which links push messages to this tile.
        lItem.MenuKey4Push = menu.getMenuUrl();
        lItem.Extras = new Bundle();
        // Example: code "visit" gives the path "/H5/Module/visit/index.html", which
        // ServerConfig.getWebServiceUrl turns into a full address; the null second argument adds
        // nothing else.
        lItem.Extras.putString("url", ServerConfig.getWebServiceUrl("/H5/Module/" + code + "/index.html", null));
        lItem.Extras.putString("title", menu.getMenuName());
        return lItem;
    }
}
