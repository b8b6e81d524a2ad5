package net.fentalio.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment whose subclasses build their view in onCreateViewEx and look views up by id.
 */
public class BaseFragment extends Fragment implements AvoidOnActivityResultStarter
{
    protected BaseFragment mFragment = this;
    private View mRootView;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView = null;
        mRootView = onCreateViewEx(inflater, container, savedInstanceState);
        return mRootView;
    }

    public View onCreateViewEx(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }

    public View getView(int id)
    {
        View lRoot = mRootView != null ? mRootView : getView();
        return lRoot == null ? null : lRoot.findViewById(id);
    }

    public TextView getTextView(int id)
    {
        return (TextView) getView(id);
    }

    public ListView getListView(int id)
    {
        return (ListView) getView(id);
    }

    public LinearLayout getLinearLayout(int id)
    {
        return (LinearLayout) getView(id);
    }
}
