/*
 * Shows bug details passed in the launching Intent in an editable field so the user can review and
 * change them before sending. The right button logs the edited text through LogEx and closes the
 * screen, and the left button acts as back. Tapping the title switches the field between wrapped
 * and horizontally scrolling text, with the field's tag recording which mode is active.
 */
package net.fentalio.vsfa;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ToastEx;

public class BugReportActivity extends VSfaBaseActivity implements View.OnClickListener
{
    /**
     * Intent extra key whose string value fills the edit field in onCreate; the value is null when
     * the extra is absent.
     */
    public static final String BUG_DETAIL = "BUG_DETAIL";
    private EditText editText;

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnLeft) {
            this.onBackPressed();
        }
        else if (id == R.id.btnRight) {
            // Logs the text as it is now in the field, including the user's edits, as an error
            // entry, then finishes the screen.
            LogEx.e("用户手动反馈BUG", editText.getText().toString());
            this.finish();
        }
        else if (id == R.id.txvTitle) {
            // Toggle between wrapped and horizontally scrolling text
            if (editText.getTag() == null) {
                // A null tag means wrapping is active, which matches the state set in onCreate, so
                // the first tap always switches to scrolling.
                editText.setHorizontallyScrolling(true);
                editText.setTag(true);
            } else {
                editText.setHorizontallyScrolling(false);
                editText.setTag(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bug_report);
        ((TextView) findViewById(R.id.txvTitle)).setText(net.fentalio.framework.R.string.title_BugReport);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        Button button = findViewById(R.id.btnRight);
        button.setText(net.fentalio.framework.R.string.label_feedback);
        button.setOnClickListener(this);

        editText = findViewById(R.id.editText1);
        // Explicitly starts in wrapping mode to agree with the initially null tag used by the
        // title toggle.
        editText.setHorizontallyScrolling(false);
        editText.setText(getIntent().getStringExtra(BUG_DETAIL));

        findViewById(R.id.txvTitle).setOnClickListener(this);
        ToastEx.show("点击标题切换“自动换行模式”");
    }
}
