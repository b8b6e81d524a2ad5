/*
 * Builds a bare content frame. For a stored account it shows MyReviewFragment at once. Otherwise
 * it signs in on a worker thread, runs the full sync with its dialog on the UI thread, and shows
 * the fragment after that.
 */
package net.fentalio.vsfa.v030v.main;

import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.StandInSignIn;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v020v.sync.SyncFullService;

/**
 * The app's start: signs in when no account is stored, runs the first full sync, then shows the
 * "My review" tab.
 */
public class MainManagerActivity extends VSfaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout lContent = new FrameLayout(this);
        // The frame needs this ID because showMyReview replaces whatever sits in it.
        lContent.setId(R.id.layoutContent);
        setContentView(lContent);
        if (savedInstanceState != null) {
            // On re-creation the fragment manager brings the fragment back, so nothing is started
            // again.
            return;
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getLastLoginEntity().getAccountID())) {
            showMyReview();
            return;
        }
        new Thread(() -> {
            try {
                StandInSignIn.signIn();
                // The fragment is shown whether or not the sync succeeded.
                runOnUiThread(() -> SyncFullService.startFullSyncWithDialog(this, isSuccess -> showMyReview()));
            } catch (Exception e) {
                LogEx.e("登录失败", e);
                runOnUiThread(() -> MessageUtils.showOkMessageBox(this, getString(R.string.title_sign_in_failed), e.getMessage()));
            }
        }).start();
    }

    private void showMyReview()
    {
        if (!isFinishing()) {
            // The first start has no role picked yet: the account's first role is taken.
            List<MS04_RoleEntity> lRoles = VSfaConfig.getSystemRole();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getCurrentRoleIDFromSP()) && !lRoles.isEmpty()) {
                VSfaConfig.setCurrentRole(lRoles.get(0));
            }
            // commitAllowingStateLoss lets the callback land even after the Activity has saved its
            // state.
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, new MyReviewFragment()).commitAllowingStateLoss();
        }
    }
}
