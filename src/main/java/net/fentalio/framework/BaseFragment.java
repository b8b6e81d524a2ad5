/*
 * Lets subclasses find views by id while onCreateViewEx is still building the view. onCreateView
 * hands them an inflater that records the first view it inflates as mRootView, and getView(int)
 * searches from that root. Before each build the final onCreateView resets the root, and
 * afterwards it sets the root to the returned view. Screens started with a listener report back to
 * that listener by request code, and other codes reach the base Fragment.
 */
package net.fentalio.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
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
 * A fragment whose subclasses build their view in onCreateViewEx and look views up by id, even
 * there: the first view that onCreateViewEx inflates is the root.
 */
public class BaseFragment extends Fragment implements AvoidOnActivityResultStarter
{
    protected BaseFragment mFragment = this;
    private View mRootView;
    private final SparseArray<AvoidOnActivityResultListener> mResultListeners = new SparseArray<>();
    private int mLastRequestCode;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Cleared so that on a rebuilt view the first new inflate, not the old view, becomes the
        // root.
        mRootView = null;
        View lView = onCreateViewEx(new RootKeepingInflater(inflater), container, savedInstanceState);
        // The returned view replaces whatever the first inflate recorded; when it is null,
        // getView(int) falls back to the fragment's own view.
        mRootView = lView;
        return lView;
    }

    private class RootKeepingInflater extends LayoutInflater
    {
        private final LayoutInflater mOriginal;

        RootKeepingInflater(LayoutInflater original)
        {
            super(original, original.getContext());
            mOriginal = original;
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext)
        {
            // A clone is made from the original inflater, so inflates through a clone never record
            // the root.
            return mOriginal.cloneInContext(newContext);
        }

        @Override
        public View inflate(int resource, ViewGroup root, boolean attachToRoot)
        {
            View lView = mOriginal.inflate(resource, root, attachToRoot);
            // Only the first inflate counts; later ones, such as rows inflated by hand, leave the
            // root alone.
            if (mRootView == null) {
                mRootView = lView;
            }
            return lView;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener)
    {
        // Codes count up from 1 for each fragment instance and are never handed out twice.
        mResultListeners.put(++mLastRequestCode, listener);
        startActivityForResult(intent, mLastRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AvoidOnActivityResultListener lListener = mResultListeners.get(requestCode);
        // A code with no listener belongs to a request the subclass made itself, so the base
        // Fragment handles it.
        if (lListener == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Removed before the call so each listener fires once.
        mResultListeners.remove(requestCode);
        lListener.onActivityResult(resultCode, data);
    }

    public View onCreateViewEx(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }

    public View getView(int id)
    {
        // The recorded root works during onCreateViewEx, before Fragment.getView() has a value;
        // with neither, the result is null.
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
