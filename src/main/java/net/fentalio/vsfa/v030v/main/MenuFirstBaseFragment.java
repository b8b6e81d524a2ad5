/*
 * Base of the main screen's menu tabs. Subclasses supply the title, build the tile list (reusing
 * MenuItem objects through the int-keyed cache) and refresh the role list. onCreateViewEx builds
 * both adapters and their click handlers, so refreshMenus works only after the view exists.
 * onResume rebuilds the tiles, calls refresh, then checks the role whose TID equals the stored
 * current role ID.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;

/**
 * A tab of the main screen: a grid of menu tiles and the account's roles. Tapping a tile opens
 * its screen; tapping a role makes it the current one.
 */
public abstract class MenuFirstBaseFragment extends VSfaBaseFragment
{
    /**
     * Lives as long as the fragment object, so a tile keeps its MenuItem, and anything set on it,
     * across refreshes.
     */
    private final Map<Integer, MenuItem> mMenuItemCache = new HashMap<>();
    private MenuAdapter mMenuAdapter;
    protected BaseAdapterEx<MS04_RoleEntity> mRoleAdapter;

    public abstract int getTitleResId();

    public abstract List<MenuItem> getMenuItems();

    public abstract void refresh();

    /**
     * Creates and stores a MenuItem on the first call for a key; later calls return that same
     * object.
     */
    public MenuItem getMenuItemCachedOrNew(int key)
    {
        MenuItem lItem = mMenuItemCache.get(key);
        if (lItem == null) {
            lItem = new MenuItem();
            mMenuItemCache.put(key, lItem);
        }
        return lItem;
    }

    public MenuItem getMenuItemCachedOnly(int key)
    {
        // Null for a key never passed to getMenuItemCachedOrNew.
        return mMenuItemCache.get(key);
    }

    public String getAccountID()
    {
        return VSfaConfig.getLastLoginEntity().getAccountID();
    }

    public void refreshMenus()
    {
        // Hands the subclass's current list to the adapter, then redraws.
        mMenuAdapter.setOriginalItems(getMenuItems());
        mMenuAdapter.refresh();
    }

    @Override
    public View onCreateViewEx(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View lRoot = inflater.inflate(R.layout.menu_first_base, container, false);
        ((TextView) lRoot.findViewById(R.id.txvTitle)).setText(getTitleResId());
        mMenuAdapter = new MenuAdapter(inflater.getContext());
        GridView lGrid = lRoot.findViewById(R.id.gridView1);
        lGrid.setAdapter(mMenuAdapter);
        lGrid.setOnItemClickListener((parent, view, position, id) -> {
            MenuItem lItem = mMenuAdapter.getItem(position);
            // ClassType names the Activity to start; Extras, when set, are added to the Intent.
            Intent lIntent = new Intent(requireContext(), lItem.ClassType);
            if (lItem.Extras != null) {
                lIntent.putExtras(lItem.Extras);
            }
            startActivity(lIntent);
        });
        mRoleAdapter = new BaseAdapterEx<MS04_RoleEntity>(inflater.getContext(), null)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Rows reuse a recycled TextView or inflate the platform's single-choice row,
                // whose check mark follows the ListView's choice mode.
                TextView lView = convertView != null ? (TextView) convertView
                        : (TextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
                lView.setText(getItem(position).getRoleName());
                return lView;
            }
        };
        ListView lRoles = lRoot.findViewById(R.id.listView1);
        lRoles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lRoles.setAdapter(mRoleAdapter);
        lRoles.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped role becomes the current one, then the subclass's refresh runs.
            VSfaConfig.setCurrentRole(mRoleAdapter.getItem(position));
            refresh();
        });
        return lRoot;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshMenus();
        refresh();
        // Role checks are set after refresh, so they reflect what the role list holds now; a row
        // is checked when its TID equals the stored role ID.
        ListView lRoles = (ListView) getView(R.id.listView1);
        for (int i = 0; i < mRoleAdapter.getCount(); i++) {
            lRoles.setItemChecked(i, mRoleAdapter.getItem(i).getTID().equals(VSfaConfig.getCurrentRoleIDFromSP()));
        }
    }

    private class MenuAdapter extends BaseAdapterEx<MenuItem>
    {
        MenuAdapter(Context context)
        {
            super(context, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view keeps its old children, so every field is set again below.
            View lView = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.menu_first_item, parent, false);
            // Name is used when it has text; otherwise the NameResId string is shown.
            MenuItem lItem = getItem(position);
            ((ImageView) lView.findViewById(R.id.imageView1)).setImageResource(lItem.ImageResId);
            ((TextView) lView.findViewById(R.id.txvName)).setText(TextUtils.isEmptyOrOnlyWhiteSpace(lItem.Name) ? getString(lItem.NameResId) : lItem.Name);
            ((TextView) lView.findViewById(R.id.txvInfo)).setText(lItem.Info);
            ImageView lCornerMark = lView.findViewById(R.id.imgCornerMark);
            // A resource ID above 0 shows the corner mark, and 0 or less hides it, so a reused
            // cell drops an old mark.
            lCornerMark.setVisibility(lItem.CornerMarkResId > 0 ? View.VISIBLE : View.GONE);
            if (lItem.CornerMarkResId > 0) {
                lCornerMark.setImageResource(lItem.CornerMarkResId);
            }
            return lView;
        }
    }
}
