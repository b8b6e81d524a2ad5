package net.fentalio.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity implements AvoidOnActivityResultStarter
{
    protected Context mContext;
    protected Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mContext = this;
        mActivity = this;
        super.onCreate(savedInstanceState);
    }

    public Context getContext()
    {
        return this;
    }

    public View getView(int id)
    {
        return findViewById(id);
    }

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
}
