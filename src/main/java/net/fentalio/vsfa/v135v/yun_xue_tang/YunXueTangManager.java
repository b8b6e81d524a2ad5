/*
 * Keeps a cached count of the logged-in person's unfinished study tasks, fetched from the server
 * action DMS.api.YunXueTang.GetStudyTaskList. Both refreshOnline and showUnFinishedTaskInfo go
 * through requestTotalCountOnline, which throttles by elapsed time, stores the result in the
 * static mUnFinishedTotalCount and sends the ACTION_NAME_OF_REFRESH_FINISHED local broadcast so
 * listeners can redraw. showUnFinishedTaskInfo also needs NeedShowToday to be true and then, after
 * a successful or throttled request, shows a dialog that can open the H5 page in WebActivity when
 * the count is positive.
 */
package net.fentalio.vsfa.v135v.yun_xue_tang;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class YunXueTangManager {
    public static final String MENU_URL = "YunXueTang";
    private static final String TAG = "YunXueTang";
    /**
     * Holds the elapsedRealtime of the last request that was sent; starting at 0, the first call
     * goes out once more than the limit has passed since boot.
     */
    private static long mLastRequestTime = 0;
    /**
     * Holds -1 after a failed request, 0 when the server reports none or no data, and the server
     * total otherwise.
     */
    private static int mUnFinishedTotalCount = 0;
    /**
     * Gates the tip dialog: showUnFinishedTaskInfo does nothing unless something sets this to
     * true.
     */
    public static boolean NeedShowToday = false;

    public static String getH5FullUrl(){
        return ServerConfig.getWebServiceUrl("/H5/Module/YunXueTang/YunXueTang.dist/#/", null);
    }

    public static int getUnFinishedTotalCount() {
        return mUnFinishedTotalCount;
    }

    public static boolean isEnabled(){
        return MenuPermissionConfig.isAccountHaveMenu(MENU_URL);
    }

    public static boolean isEnabledOfCurrentRole(){
        return MenuPermissionConfig.isCurrentRoleHaveMenu(MENU_URL);
    }

    public static void refreshOnline() {
        if(!isEnabledOfCurrentRole()) return;
        requestTotalCountOnline(null);
    }

    private static void requestTotalCountOnline(Runnable finishedCallback){
        // The throttle window comes from server config with a 5000 ms default; with the last
        // request at 100000 ms and now 103000 ms, 3000 <= 5000, so the call is skipped and the
        // callback runs against the cached count.
        int limit = CM01_LesseeCM.getIntOnlyFromMainServer("YunXueTangRequestTimeLimitByMs", 5 * 1000);
        if (SystemClock.elapsedRealtime() - mLastRequestTime <= limit) {
            LogEx.i(TAG, "刷新频率过高,本次刷新已忽略", limit);
            if(finishedCallback != null) finishedCallback.run();
            return;
        }
        // The timestamp is taken before the request is sent, so further calls within the window
        // are skipped even while this one is still in flight.
        mLastRequestTime = SystemClock.elapsedRealtime();

        Calendar calendar = InnerClock.getCurrentCalendarAndOnlyDate();
        // Moves the start date back by a configured number of days, defaulting to -30, so the
        // query covers the last 30 days up to today.
        calendar.add(Calendar.DAY_OF_YEAR, CM01_LesseeCM.getIntOnlyFromMainServer("YunXueTangRequestUnFinishedTaskDays", -1 * 30));

        // Requests page 1 with a page size of 1, because only the total field of the response is
        // used and not the task list itself.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>()
                .setActionName("DMS.api.YunXueTang.GetStudyTaskList")
                .addRequestParams("PersonID", VSfaConfig.getLastLoginEntity().getPersonID())
                .addRequestParams("page", 1).addRequestParams("pageSize", 1)
                .addRequestParams("statusKey", "01")
                .addRequestParams("StartDate", DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar))
                .addRequestParams("EndDate", VSfaInnerClock.getCurrentYMD3())
                .setOnError(error -> {
                    // On error the count becomes -1 and the broadcast still goes out, but
                    // finishedCallback is not run, so no tip dialog follows a failed request.
                    mUnFinishedTotalCount = -1;
                    LogEx.w(TAG, "刷新未完成的学习任务数量异常=", error.getMessage());
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_NAME_OF_REFRESH_FINISHED));
                }).setOnSuccess(response -> {
            // Missing data or a non-positive total both become 0; for example, a total of 3 is
            // kept as 3, while -2 or null Data yields 0.
            int total = (response.Data != null && ((ApiResponseData) response.Data).total > 0) ? ((ApiResponseData) response.Data).total : 0;
            mUnFinishedTotalCount = total;
            LogEx.i(TAG, "刷新到未完成的学习任务数量=", total);
            LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_NAME_OF_REFRESH_FINISHED));//刷新UI
            if(finishedCallback != null) finishedCallback.run();
        }).requestAsync((Class)ApiResponse.class);
    }

    public static void showUnFinishedTaskInfo(){
        if(!isEnabled()) return;
        if(!NeedShowToday) return;
        // Passes the dialog step as the callback, so it runs only after the count is refreshed or
        // the request is throttled.
        requestTotalCountOnline(YunXueTangManager::showUnFinishedTaskInfo_showTipDialog);
    }

    private static void showUnFinishedTaskInfo_showTipDialog(){
        // Covers both 0 and the -1 error value, so the dialog appears only for a positive count.
        if(mUnFinishedTotalCount <= 0) return;
        MessageUtils.showQuestionMessageBox(ActivityTracker.requireActivity()
                , TextUtils.getString(R.string.title_yunxuetang_unfinish_task_tip)
                , TextUtils.getString(R.string.info_yunxuetang_unfinish_task_tip, mUnFinishedTotalCount)
                , TextUtils.getString(R.string.label_close)
                , null
                , TextUtils.getString(R.string.label_go2view)
                , new OnNoRepeatDialogClickListener(){

                    // Only the go-to-view button has a listener; the close button is given null,
                    // so it just dismisses the dialog.
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        // Opens WebActivity with the H5 address from getH5FullUrl passed in the
                        // url extra.
                        Intent intent = new Intent(ActivityTracker.requireActivity(), WebActivity.class);
                        intent.putExtra("url", getH5FullUrl());
                        ActivityTracker.requireActivity().startActivity(intent);
                    }
                });
    }

    /**
     * Receivers must register for this exact string, spelled as it stands, to hear that a refresh
     * ended.
     */
    public static final String ACTION_NAME_OF_REFRESH_FINISHED = "ActionNameOfRefreshOnlineFinshed";

    /**
     * Typed response wrapper; requestAsync is given this class so the body is parsed into
     * ApiResponseData.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}
    public static class ApiResponseData {
        public int total;
    }
}
