/*
 * Builds a fee contract sheet from intent extras and turns the sheet's root layout into an image
 * file. The download button saves that image, copies it into the DCIM gallery and opens a share
 * chooser for it. The next-step button saves the image and hands its path back to the calling
 * screen as the activity result. Both buttons run their work in a ParallelAsyncTask4CpuWithDialog.
 * Toasts, the chooser and message boxes are posted back through publishProgress. saveBitmap2file
 * is the one place that captures the layout, and both actions call it first.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.FileNotFoundException;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class FeeContractActivity extends VSfaBaseActivity {
    /**
     * Result extra holding the absolute path of the saved contract image. onSaveClick fills it and
     * the caller reads it after RESULT_OK.
     */
    public static final String EXTRA_KEY_STR_FEE_CONTRACT_IMAGE_FILE_PATH = "FeeContractImageFilePath";
    public static final String EXTRA_KEY_STR_FEE_NUMBER = "FeeNumber";
    public static final String EXTRA_KEY_STR_FEE_TEXT_BODY = "FeeTextBody";
    public static final String EXTRA_KEY_STR_FEE_TEXT_BOTTOM_LEFT = "FeeTextBottomLeft";
    public static final String EXTRA_KEY_STR_FEE_TEXT_BOTTOM_RIGHT = "FeeTextBottomRight";

    /**
     * Reads a string extra through TextUtils.valueOfNoNull and, when formatStr is given, places it
     * into the format. For example, fee number "A12" with the title format gives the fixed prefix
     * followed by "-A12".
     */
    private String getDisplayString(String formatStr,String extraKey){
        if(formatStr == null){
            return TextUtils.valueOfNoNull(getIntent().getStringExtra(extraKey));
        }else {
            return String.format(formatStr, TextUtils.valueOfNoNull(getIntent().getStringExtra(extraKey)));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.work_fee_contract);

        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getView(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        getView(R.id.btnDown).setOnClickListener(v -> onDownloadClick());
        getView(R.id.btnNextStep).setOnClickListener(v -> onSaveClick());

        // The same text goes into the title and txvName. txvName's text is later used as the title
        // of the image written to DCIM.
        String strFeeNumber = getDisplayString("星禾陈列协议单-%s",EXTRA_KEY_STR_FEE_NUMBER);
        getTextView(R.id.txvTitle).setText(strFeeNumber);
        getTextView(R.id.txvName).setText(strFeeNumber);
        getTextView(R.id.txvInfo1).setText(getDisplayString(null, EXTRA_KEY_STR_FEE_TEXT_BODY));
        getTextView(R.id.txvInfo2).setText(getDisplayString(null, EXTRA_KEY_STR_FEE_TEXT_BOTTOM_LEFT));
        getTextView(R.id.txvInfo3).setText(getDisplayString(null, EXTRA_KEY_STR_FEE_TEXT_BOTTOM_RIGHT));
    }

    private void onDownloadClick() {
        // Shows the h1318 progress dialog while the sheet is captured, written to disk and copied
        // into the gallery.
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1318)) {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                // The layout is first written to a file and then read back through
                // ImageUtils.readAllBytes with the configured max size and quality, so the gallery
                // copy follows those limits and not the raw bitmap.
                String filePath = saveBitmap2file();
                Uri uri = Utils.insertImageToDCIM(
                        this.mContext,
                        mContext.getString(R.string.app_name),
                        String.valueOf(getTextView(R.id.txvName).getText()), ImageUtils.readAllBytes(filePath, VSfaConfig.getImageMaxSize(), VSfaConfig.getImageQuantity()));
                // The toast and the chooser run through publishProgress. A failure to start the
                // chooser is shown as a p1112 toast with the exception message and logged, and the
                // task still returns true.
                publishProgress(()->{
                    try {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1570));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The generic image type together with EXTRA_STREAM set to the DCIM uri
                        // lets any image-accepting app receive the shared picture.
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        mContext.startActivity(Intent.createChooser(intent, "分享图片"));
                    } catch (Exception e) {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1112) + e.getMessage());
                        LogEx.w("关于陈列协议单分享", e);
                    }
                });
                return true;
            }
        }.execute();

    }

    private void onSaveClick() {
        // Captures the sheet under the h1303 progress dialog, then asks the user to confirm before
        // returning the file path.
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1303)) {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                final Intent resultData = new Intent();
                // The image file is written before the message box appears, so the path is already
                // known when the user confirms.
                resultData.putExtra(FeeContractActivity.EXTRA_KEY_STR_FEE_CONTRACT_IMAGE_FILE_PATH, saveBitmap2file());
                publishProgress(()-> MessageUtils.showOkMessageBox(this.mContext, "陈列协议已发起","请联系店主在微信“星禾助手”小程序上签署", new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialogInterface, int i) {
                        // The result is set and the screen closes only from the dialog's click
                        // handler, so the caller gets RESULT_OK with the path only after the
                        // message box is acknowledged.
                        setResult(RESULT_OK, resultData);
                        finish();
                    }
                }));
                return true;
            }
        }.execute();

    }


    /**
     * Draws the MainRootLayout view into a new bitmap and saves it. The view must already be laid
     * out, because Bitmap.createBitmap rejects a width or height of zero.
     */
    private String saveBitmap2file() throws FileNotFoundException {
        View view = getView(R.id.MainRootLayout);
        // RGB_565 uses two bytes per pixel and has no alpha channel, so a 1080x1920 view takes
        // 1080*1920*2 = 4,147,200 bytes in memory.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        String filePath = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath())
                .getAbsolutePath();
        // The name returned by saveBitmapToSd is what gets checked and returned, not the filePath
        // passed in.
        String tempPhotName = ImageUtils.saveBitmapToSd(bitmap,
                VSfaConfig.getImageQuantity(),
                filePath);
        // If the returned file does not exist, this throws FileNotFoundException out of both
        // background tasks instead of returning a path.
        if(!FileUtils.exists(tempPhotName)){
            LogEx.e("找不到生成的协议图片文件",tempPhotName);
            throw  new FileNotFoundException("找不到生成的协议图片文件,请重新操作试试");
        }else{
            LogEx.i("生成的费用协议照片路径",tempPhotName);
        }
        return tempPhotName;
    }
}
