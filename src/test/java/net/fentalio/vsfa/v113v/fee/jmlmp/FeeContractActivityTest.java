/*
 * Drives FeeContractActivity from its intent extras through its two buttons. The title is built
 * from the fee number. btnDown shares the rendered contract through a chooser that wraps
 * ACTION_SEND. btnNextStep shows a confirmation whose positive button finishes the screen with
 * RESULT_OK and the path of a written image. No server is started; the only setup is a last login
 * entity.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contract screen: shows the contract, shares its picture, and hands it back on next step.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeContractActivityTest
{
    @Before
    public void setUp()
    {
        // Gives VSfaConfig a last login before the activity is built.
        VSfaConfig.setLastLoginEntity(new LoginEntity());
    }

    private static boolean alertShowing()
    {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise a showing
        // progress dialog would end the wait too early.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void showsTheContractSharesItsPictureAndReturnsItOnNextStep() throws Exception
    {
        Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), FeeContractActivity.class)
                .putExtra("FeeNumber", "FA202701001").putExtra("FeeTextBody", "冰柜陈列一台，每月兑现矿泉水5箱")
                .putExtra("FeeTextBottomLeft", "甲方:城东便利店").putExtra("FeeTextBottomRight", "乙方:上海百联");
        Activity lActivity = Robolectric.buildActivity(FeeContractActivity.class, lIntent).setup().get();
        // The title joins a fixed prefix and the FeeNumber extra with a hyphen.
        assertEquals("星禾陈列协议单-FA202701001", ((TextView) lActivity.findViewById(R.id.txvName)).getText().toString());
        assertEquals("乙方:上海百联", ((TextView) lActivity.findViewById(R.id.txvInfo3)).getText().toString());

        lActivity.findViewById(R.id.btnDown).performClick();
        // The share intent is not started at once, so the test waits for it instead of checking
        // straight after the click.
        StandIn.waitUntil(() -> shadowOf(lActivity).peekNextStartedActivity() != null);
        Intent lShare = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, lShare.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) lShare.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        lActivity.findViewById(R.id.btnNextStep).performClick();
        StandIn.waitUntil(FeeContractActivityTest::alertShowing);
        assertEquals("陈列协议已发起", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click handler run before finishing is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(lActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lActivity).getResultCode());
        // The returned path must name a non-empty file, which shows the contract image was really
        // written.
        assertTrue(new File(shadowOf(lActivity).getResultIntent().getStringExtra("FeeContractImageFilePath")).length() > 0);
    }
}
