/*
 * Receives the photo panel's result for a bill and reads each taken photo from disk into a Base64
 * string. It posts the photos, with the visit, bill ID and bill table, to the server's recognition
 * action under a progress dialog. The recognised counts are wrapped in an AI_OCR_Result and handed
 * to the subclass's onAiOcrSuccess. If reading a file or the request fails, a message box is shown
 * instead. The fields are filled by AI_OCR_Manager.startAutoOrder before the panel opens.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * Gets the photo panel's result. Its photos go to the recognition service
 * (AI.Ocr.RecognizeProducts); the counts it finds reach onAiOcrSuccess.
 */
public abstract class OnAiOcrSuccessListener
{
    /**
     * The reply type, whose Data is the map of product number to count.
     */
    public static class ApiResponse extends AsyncBaseEntity<LinkedHashMap<String, String>>
    {
    }

    Fragment mFragment;
    String mVisitRecordId;
    String mBillTid;
    String mBillTable;

    public void onActivityResult(int resultCode, Intent data)
    {
        // A cancelled panel is ignored. So is a result that arrives after the fragment has lost
        // its context, because the message boxes and the dialog need one.
        if (resultCode != Activity.RESULT_OK || mFragment.getContext() == null) return;
        PhotoPanelArgs lArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        List<Map<String, String>> lPhotos = new ArrayList<>();
        try {
            for (PhotoPanelEntity lPhoto : lArgs.PhotoList == null ? new ArrayList<PhotoPanelEntity>() : lArgs.PhotoList) {
                Map<String, String> lItem = new LinkedHashMap<>();
                lItem.put("FileName", lPhoto.getOriginalPath4save());
                // NO_WRAP keeps each photo's Base64 without line breaks inside the JSON value.
                // FileName uses the save path, while Content reads the original file.
                lItem.put("Content", Base64.encodeToString(Files.readAllBytes(new File(lPhoto.getOriginalPath()).toPath()), Base64.NO_WRAP));
                lPhotos.add(lItem);
            }
        } catch (Exception e) {
            // One unreadable photo cancels the whole upload.
            MessageUtils.showOkMessageBox(mFragment.requireContext(), TextUtils.getString(R.string.info_ai_ocr_no_result), e.getMessage());
            return;
        }
        // Nothing is sent when the panel returned no photos.
        if (lPhotos.isEmpty()) return;
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("AI.Ocr.RecognizeProducts")
                .addRequestParams("VisitID", mVisitRecordId)
                .addRequestParams("BillID", mBillTid)
                .addRequestParams("BillTable", mBillTable)
                .addRequestParams("Photos", lPhotos)
                .setOnError(e -> MessageUtils.showOkMessageBox(mFragment.requireContext(), TextUtils.getString(R.string.info_ai_ocr_no_result), e.getMessage()))
                .setOnSuccess(response -> onAiOcrSuccess(new AI_OCR_Result(response.Data)))
                .requestAsyncWithDialog(mFragment.requireContext(), ApiResponse.class);
    }

    public abstract void onAiOcrSuccess(@NonNull AI_OCR_Result ocrResult);
}
