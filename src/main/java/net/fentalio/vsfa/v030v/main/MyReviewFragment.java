package net.fentalio.vsfa.v030v.main;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4H5;
import net.fentalio.vsfa.v040v.review.ProductListActivity;
import net.fentalio.vsfa.v040v.review.RouteActivity;
import net.fentalio.vsfa.v040v.review.RouteSelectedModeActivity;
import net.fentalio.vsfa.v040v.review.VisitListActivity;
import net.fentalio.vsfa.v100v.message.MessageTypeListActivity;
import net.fentalio.vsfa.v105v.dailywork.review.DailyWorkListActivity;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinHome4ChuBeiJinActivity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;
import net.fentalio.vsfa.v110v.vehicle.hongchong.HongChongListActivity;
import net.fentalio.vsfa.v110v.vehicle.summarizing.SummarizingListActivity;
import net.fentalio.vsfa.v116v.month_report.sh.JMLBSH_MonthReportListActivity;

/**
 * The "My review" tab. Its menu entries are built from the menus configured for the current role.
 */
public class MyReviewFragment extends MenuFirstBaseFragment {

    public MyReviewFragment() {
    }

    @Override
    public int getTitleResId() {
        return R.string.label_MyReview;
    }


    /**
     * Menus only for the FangXiao server build. Any other URL returns null, so the caller falls
     * back to getMenuItem.
     */
    private MenuItem getMenuItem4FangXiao(MenuFirstBaseFragment thiz, MenuConfig menu) {
        String currentRoleMenuUrl = menu.getMenuUrl();
        if(currentRoleMenuUrl.equals("JMLB02")) {
            // The cache key is the target activity's class hashCode, so each rebuild reuses one
            // MenuItem per activity class.
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(JMLCoinV2HomeActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.label_coin;
            menuItem.ImageResId = R.drawable.ic_coins1;
            menuItem.ClassType = JMLCoinV2HomeActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        }
        if(currentRoleMenuUrl.equals("JMLB01")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(JMLCoinHomeActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.label_coin;
            menuItem.ImageResId = R.drawable.ic_coins1;
            menuItem.ClassType = JMLCoinHomeActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        }
        if(currentRoleMenuUrl.equals("JMLCHUBEIJIN")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(JMLCoinHome4ChuBeiJinActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.jmlcoin_chubeijin_main_title;
            menuItem.ImageResId = R.drawable.ic_coins2;
            menuItem.ClassType = JMLCoinHome4ChuBeiJinActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        }

        if(currentRoleMenuUrl.equals("JMLBYDSH")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(JMLBSH_MonthReportListActivity.class.hashCode());
            menuItem.NameResId = R.string.label_work_jml_coin_ydsh;
            menuItem.ImageResId = R.drawable.ic_pay_report;
            menuItem.ClassType = JMLBSH_MonthReportListActivity.class;
            return  menuItem;
        }
        return null;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // 7 is only the starting capacity. The list grows with the role's menus.
        ArrayList<MenuItem> menuItems = new ArrayList<>(7);

        //region 填充所有各个活动的Menu
        // Items keep the role's menu order. URLs neither mapping knows are dropped.
        for (MenuConfig menu : MenuPermissionConfig.getAllMenusForCurrentRole())
        {
            // In that build the FangXiao mapping is checked first and wins for the URLs it knows.
            if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
                MenuItem menuItem = getMenuItem4FangXiao(this, menu);
                if(menuItem != null) {
                    menuItems.add(menuItem);
                    continue;
                }
            }
            MenuItem menuItem = getMenuItem(this, menu);
            if(menuItem != null) {
                menuItems.add(menuItem);
            }
        }
        //endregion
        return menuItems;
    }

    /**
     * Maps one role menu to a MenuItem by its exact, case-sensitive URL code, or returns null if
     * the code is not handled. Static so other menu fragments can reuse it. The menu URL must not
     * be null, since equals is called on it.
     */
    public static MenuItem getMenuItem(MenuFirstBaseFragment thiz, MenuConfig menu) {
        String currentRoleMenuUrl = menu.getMenuUrl();
        if (currentRoleMenuUrl.equals("SCP01")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(ProductListActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.label_productlist;
            menuItem.ImageResId = R.drawable.ic_review_product;
            menuItem.ClassType = ProductListActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        } else if (currentRoleMenuUrl.equals("SBF01")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(VisitListActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.label_review_Visit;
            menuItem.ImageResId = R.drawable.ic_review_visit;
            menuItem.ClassType = VisitListActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        } else if(currentRoleMenuUrl.equals("SXL01")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(RouteActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.label_review_Route;
            menuItem.ImageResId = R.drawable.ic_review_finance;
            menuItem.ClassType = RouteActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        } else if(currentRoleMenuUrl.equals("SXL02")) {
            // Cached apart from SXL01 under its own class key, even though both use the same label
            // and icon.
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(RouteSelectedModeActivity.class.hashCode());
            menuItem.NameResId = R.string.label_review_Route;
            menuItem.ImageResId = R.drawable.ic_review_finance;
            menuItem.ClassType = RouteSelectedModeActivity.class;
            return  menuItem;
        } else if (currentRoleMenuUrl.equals("MS01")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(MessageTypeListActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId =  R.string.title_message;
            menuItem.ImageResId = R.drawable.ic_message;
            menuItem.ClassType = MessageTypeListActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        } else if(currentRoleMenuUrl.equals("HZJS")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(SummarizingListActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.label_VehicleSummarizing;
            menuItem.ImageResId = R.drawable.ic_hzjs;
            menuItem.ClassType = SummarizingListActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        } else if(currentRoleMenuUrl.equals("DJHC")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(HongChongListActivity.class.hashCode());
            menuItem.Name = menu.getMenuName();
            menuItem.NameResId = R.string.label_VehicleHongChong;
            menuItem.ImageResId = R.drawable.ic_personal_hongchong;
            menuItem.ClassType = HongChongListActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        } else if(currentRoleMenuUrl.equals("GZ02")) {
            MenuItem menuItem = thiz.getMenuItemCachedOrNew(DailyWorkListActivity.class.hashCode());
            // The name is looked up again by the trimmed URL instead of taken from
            // menu.getMenuName().
            menuItem.Name = MenuConfig.Dao.getMenuNameByMenuUrl(menu.getMenuUrl().trim());
            menuItem.NameResId = R.string.label_review_dailywork;
            menuItem.ImageResId = R.drawable.ic_review_finance;
            menuItem.ClassType = DailyWorkListActivity.class;
            menuItem.MenuKey4Push = currentRoleMenuUrl;
            return  menuItem;
        } else if (currentRoleMenuUrl.startsWith("H5;")) {
            // Must split into exactly two parts, e.g. "H5;abc" gives ["H5", "abc"]. "H5;a;b" gives
            // three parts, is logged and skipped.
            String[] menuUrls = TextUtils.fastSplit(';', currentRoleMenuUrl);
            if (menuUrls.length != 2) {
                LogEx.w("无效的H5菜单配置项", menu.getMenuName(), currentRoleMenuUrl);
            } else {
                // requireActivity throws if the fragment is not attached. A null item falls
                // through to return null.
                MenuItem menuItem = MenuConfig4H5.getHtml5MenuItem(3, thiz.requireActivity(), menu, menuUrls[1]);
                if(menuItem != null) {
                    return  menuItem;
                }
            }
        }
        return null;
    }

    @Override
    public void refresh() {
        // Cache lookup only, so the unread count is queried only once the role's MS01 menu has
        // been built.
        MenuItem menuItem = getMenuItemCachedOnly(MessageTypeListActivity.class.hashCode());
        if(menuItem != null){
            // 0 is the fallback passed to obj2int for the scalar result.
            int unReadCount = Utils.obj2int(DBHelper.getScalar(R.string.getUnReadMessageNumber, new Object[]{getAccountID(), VSfaInnerClock.getCurrentDateTime4DB()}), 0);
            menuItem.Info = getString(R.string.label_unread_msg_count, String.valueOf(unReadCount));

            if (unReadCount > 0) {
                menuItem.Info = Html.fromHtml("<font color='#ff0000'>" + menuItem.Info + "</font>");
                menuItem.CornerMarkResId = R.drawable.ic_menu_red_dot;
            }else{
                // The cached item is reused between refreshes, so the red dot from an earlier
                // refresh has to be cleared here.
                menuItem.CornerMarkResId = -1;
            }
        }
        // Roles are reloaded before the menus are refreshed.
        mRoleAdapter.setOriginalItems(VSfaConfig.getSystemRole());
        mRoleAdapter.refresh();
        refreshMenus();
    }

}
