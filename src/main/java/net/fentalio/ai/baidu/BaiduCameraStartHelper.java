/*
 * Holds the public key strings for a task id and for key info, along with static camera-task entry
 * points. As shown, each entry point returns a fixed value (0, false, null or an empty string)
 * without using its arguments or changing any state.
 */
package net.fentalio.ai.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BaiduCameraStartHelper {
    /**
     * Public key for a task id. The constant's name marks the stored value as a long.
     */
    public static final String KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID = "taskId";
    /**
     * Public key for key-info data. Other code can use it to put or read this entry by name.
     */
    public static final String KEY_STR_BAIDU_CAMERA_KEY_INFO = "KeyInfo";

    public static long createNewTaskId() {
        //Do nothing
        return 0;
    }

    public static boolean isCanUse(){
        //Do nothing
        return false ;
    }

    public static boolean isCanUsePhotomosaic(){
        //Do nothing
        return false ;
    }

    public static List<String> getTakedPhotoFilePathList(Intent data) {
        //Do nothing
        return null ;
    }

    public static List<String> getTakedPhotoSystemClockElapsedRealtimeList(Intent data) {
        //Do nothing
        return null ;
    }

    public static void takePhoto(Activity activity, File photoSaveDirFile, int openMode, int getSips, boolean isPhotomosaicMode , Bundle bundle) {
        //Do nothing
    }

    @NonNull
    public static String getTaskWorkDirPath(Context context, long taskId) {
        //Do nothing
        return "" ;
    }

    public static String getMergedOcrResultJson(long taskId, Map<String, JSONObject> picMap, Bundle bundle){
        //Do nothing
        return null;
    }

    public static void setAiPhotomosaicModeThreshold(int value){
        //Do Nothing
    }
}
