/*
 * Gives the app's activities a shared base. It points mContext and mActivity at the activity
 * itself, turns every onResume into a call of the onResumeNow hook, and offers typed shortcuts
 * over findViewById. It also lets a caller pass a listener instead of a request code when starting
 * a screen. Listeners wait in mResultListeners under their request code until the result arrives,
 * and onActivityResult hands a matching result to its listener exactly once.
 */
package net.fentalio.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity implements AvoidOnActivityResultStarter
{
    protected BaseActivity mContext;
    protected Activity mActivity;
    private final SparseArray<AvoidOnActivityResultListener> mResultListeners = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so that code run from inside it, such as restored fragments,
        // already finds them.
        mContext = this;
        mActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        onResumeNow();
    }

    /**
     * Runs each time the screen comes to the front.
     */
    protected void onResumeNow()
    {
    }

    public Context getContext()
    {
        return this;
    }

    public View getView(int id)
    {
        return findViewById(id);
    }

    /**
     * findViewById infers its type from the return, so an id whose view is of another class throws
     * ClassCastException here, and an absent id gives null; the same holds for the getters around
     * it.
     */
    public TextView getTextView(int id)
    {
        return findViewById(id);
    }

    public EditText getEditText(int id)
    {
        return findViewById(id);
    }

    public Button getButton(int id)
    {
        return findViewById(id);
    }

    public ListView getListView(int id)
    {
        return findViewById(id);
    }

    public ImageView getImageView(int id)
    {
        return findViewById(id);
    }

    public ViewGroup getViewGroup(int id)
    {
        return findViewById(id);
    }

    public void hideSoftKeyboard()
    {
        // The focused view only supplies the window token; with nothing focused the keyboard is
        // left as it is.
        View lFocus = getCurrentFocus();
        if (lFocus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(lFocus.getWindowToken(), 0);
        }
    }

    /**
     * Starts the screen and hands its result to the listener; request codes from 0xF000 up are
     * taken for this.
     */
    public void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener)
    {
        // Starts from 0xF000 plus the number of pending listeners and steps up past codes still
        // taken. With 0xF000 answered and only 0xF001 pending, size 1 gives 0xF001, which is
        // taken, so 0xF002 is used.
        int lRequestCode = 0xF000 + mResultListeners.size();
        while (mResultListeners.get(lRequestCode) != null) {
            lRequestCode++;
        }
        mResultListeners.put(lRequestCode, listener);
        startActivityForResult(intent, lRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AvoidOnActivityResultListener lListener = mResultListeners.get(requestCode);
        if (lListener != null) {
            // Removed before the call, so the listener fires at most once and may itself start
            // another screen for a result.
            mResultListeners.remove(requestCode);
            lListener.onActivityResult(resultCode, data);
        } else {
            onActivityResultNow(requestCode, resultCode, data);
        }
    }

    /**
     * A result of a screen started with a request code of the caller's own.
     */
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data)
    {
    }
}
