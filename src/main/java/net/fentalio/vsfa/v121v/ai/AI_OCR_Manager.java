/*
 * Starts AI product recognition for a bill. It first hands the fragment and the bill's identifiers
 * to the listener, then opens the photo panel with the configured photo limits. When the user
 * confirms, it stores the taken photos as the visit's scene-2 state before it passes the result
 * on. The listener gets every result, cancelled ones included, and decides itself whether to
 * upload.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.Activity;

import net.fentalio.framework.BaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;

/**
 * AI recognition of a bill's goods: the user photographs them, the photos are kept as the
 * visit's last recognition photos and sent to the recognition service.
 */
public class AI_OCR_Manager
{
    public static void startAutoOrder(BaseFragment fragment, String visitRecordId, String workTemplateId, String workStepGroupId,
                                      String billTid, String billTable, OnAiOcrSuccessListener listener)
    {
        // These package-private fields are what the listener's onActivityResult reads later, so
        // they are set before the panel opens.
        listener.mFragment = fragment;
        listener.mVisitRecordId = visitRecordId;
        listener.mBillTid = billTid;
        listener.mBillTable = billTable;
        PhotoPanelArgs lArgs = new PhotoPanelArgs();
        // The photo directory is the parent folder of the file that getUserSavePhotoPath resolves
        // to.
        lArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        lArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
        lArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        lArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        lArgs.StartMode = 1;
        PhotoPanelActivity.openPhotoPanel(fragment, lArgs, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                AI_OCR_StateManager.newVisitStateInstance(fragment.requireContext(), visitRecordId, 2).setLastOcrPhotos(PhotoPanelActivity.getPhotoPanelArgs(data).PhotoList);
            }
            listener.onActivityResult(resultCode, data);
        });
    }
}
