/*
 * Represents one sync task row as column-name keyed string values held by BaseEntity, with
 * accessors for each column, status and type codes, and text helpers for display. SyncTaskInfoDAO
 * fills an instance through setValues and stores it through getValues, so every accessor here must
 * use the exact table column name. The list of images to upload is held separately in memory and
 * filled through setUploadImageList.
 */
package com.sylatia.datasync2.entity;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public class SyncTaskInfo extends BaseEntity {
    /**
     * Final and kept apart from the column values set through setValue; the same list object is
     * handed out by getUploadImageList, so callers' changes go straight into it.
     */
    private final List<UploadImageInfo> mListUploadImage = new ArrayList<>();
    /**
     * 任务状态
     * 0:未开始
     * 1:进行中
     * 2:处理成功
     * 3:处理失败
     * 4:不处理
     */
    public static final String TASK_STATUS_OF_UNDONE = "0";
    /**
     * Codes are strings because every column value is read as a string, so compare them with
     * equals against getStatus() and its suffixed variants.
     */
    public static final String TASK_STATUS_OF_DOING = "1";
    public static final String TASK_STATUS_OF_DONESUCCESSFUL = "2";
    public static final String TASK_STATUS_OF_DONEFAIL = "3";
    public static final String TASK_STATUS_OF_UNKONE = "4";

    /**
     * 任务类型
     * 1:上传
     * 2:下载
     * 3:上传图片
     * 4：全量同步
     */
    public static final String TASK_TYPE_OF_ALL_SYNC = "4";
    public static final String TASK_TYPE_OF_UPLOAD_IMAGE = "3";
    public static final String TASK_TYPE_OF_DOWNLOAD_DATA = "2";
    public static final String TASK_TYPE_OF_UPLOAD_DATA = "1";

    /*任务状态转为显示文字，无法解析时按进行中处理*/
    public static String getStatusInfo(String status) {
        // Examples: "2" gives 处理成功, while "4", the no-processing code, and any number above 3 fall
        // through to 其他情况.
        int intStatus = Utils.obj2int(status, 1);
        switch (intStatus) {
            case 0:
                return "未开始";
            case 1:
                return "处理中";
            case 2:
                return "处理成功";
            case 3:
                return "处理失败";
        }

        return "其他情况";
    }

    /**
     * f_is_delete is the flag that SyncTaskInfoDAO.checkTaskDoingStatus treats as not deleted when
     * it is 0 or NULL.
     */
    public String getf_is_delete() {
        return getValue("f_is_delete");
    }

    public void setf_is_delete(String f_is_delete) {
        setValue("f_is_delete", f_is_delete);
    }

    /**
     * f_create_time
     */
    public String getCreateTime() {
        return getValue("f_create_time");
    }

    public void setCreateTime(String _value) {
        setValue("f_create_time", _value);
    }

    public String getCreateTime(String showFormat) {
        String result = "";
        try {
            // The stored time must match yyyy-MM-dd HH:mm:ss; a ParseException leaves the result
            // as an empty string, and for example showFormat "HH:mm" turns a valid stored value
            // into hour and minute only.
            Date date = DateTimeUtils.parse(
                    "yyyy-MM-dd HH:mm:ss",
                    getCreateTime());
            result = DateTimeUtils.getFormatedDateTime(showFormat, date);
        } catch (ParseException ignored) {
        }
        return result;
    }

    /**
     * 最后一次更新时间，用以待上传取数据或同步等
     */
    public String getf_last_update_time() {
        return getValue("f_last_update_time");
    }

    public void setf_last_update_time(String f_last_update_time) {
        setValue("f_last_update_time", f_last_update_time);
    }

    /**
     * 最后一次更新时间的显示文字，无时间或无法解析时返回"无"
     */
    public String getf_last_update_show_time(String showFormat) {
        // Same parse pattern as getCreateTime(String), but its fallback is "无" rather than an
        // empty string.
        String result = "无";
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getf_last_update_time()))
            return "无";
        try {
            Date date = DateTimeUtils.parse(
                    "yyyy-MM-dd HH:mm:ss",
                    getf_last_update_time());
            result = DateTimeUtils.getFormatedDateTime(showFormat, date);
        } catch (ParseException ignored) {
        }
        return result;
    }

    /**
     * The columns suffixed 1 and 2 mirror f_last_update_time, f_response_code, f_response_message
     * and f_status under separate column names, each read and written independently.
     */
    public String getf_last_update_time1() {
        return getValue("f_last_update_time1");
    }

    public void setf_last_update_time1(String f_last_update_time1) {
        setValue("f_last_update_time1", f_last_update_time1);
    }

    /**
     * 最后一次更新时间，用以待上传取数据或同步等
     */
    public String getf_last_update_time2() {
        return getValue("f_last_update_time2");
    }

    public void setf_last_update_time2(String f_last_update_time2) {
        setValue("f_last_update_time2", f_last_update_time2);
    }

    /**
     * f_module_code
     */
    public String getModeCoe() {
        // Both accessors use the column f_module_code despite their names.
        return getValue("f_module_code");
    }

    public void setModeCoe(String _value) {
        setValue("f_module_code", _value);
    }

    /**
     * f_response_code
     */
    public String getf_response_code() {
        return getValue("f_response_code");
    }

    public void setf_response_code(String _value) {
        setValue("f_response_code", _value);
    }

    /**
     * f_response_code1
     */
    public String getf_response_code1() {
        return getValue("f_response_code1");
    }

    public void setf_response_code1(String _value) {
        setValue("f_response_code1", _value);
    }

    /**
     * f_response_code2
     */
    public String getf_response_code2() {
        return getValue("f_response_code2");
    }

    public void setf_response_code2(String _value) {
        setValue("f_response_code2", _value);
    }

    /**
     * f_response_message
     */
    public String getf_response_message() {
        return getValue("f_response_message");
    }

    public void setf_response_message(String _value) {
        setValue("f_response_message", _value);
    }

    /**
     * f_response_message1
     */
    public String getf_response_message1() {
        return getValue("f_response_message1");
    }

    public void setf_response_message1(String _value) {
        setValue("f_response_message1", _value);
    }

    /**
     * f_response_message2
     */
    public String getf_response_message2() {
        return getValue("f_response_message2");
    }

    public void setf_response_message2(String _value) {
        setValue("f_response_message2", _value);
    }

    /**
     * f_id
     */
    public String getTaskId() {
        // This is the row key used by SyncTaskInfoDAO.delete.
        return getValue("f_id");
    }

    public void setTaskId(String _value) {
        setValue("f_id", _value);
    }

    /**
     * f_sync_request_content
     */
    public String getRequestContent() {
        return getValue("f_sync_request_content");
    }

    public void setRequestContent(String _value) {
        setValue("f_sync_request_content", _value);
    }

    // 0未开始
    // 1进行中
    // 2完成
    // 3失败
    // 4不处理

    /**
     * f_status
     */
    public String getStatus() {
        return getValue("f_status");
    }

    public void setStatus(String _value) {
        setValue("f_status", _value);
    }

    // 0未开始
    // 1进行中
    // 2完成
    // 3失败
    // 4不处理

    /**
     * f_status1
     */
    public String getStatus1() {
        return getValue("f_status1");
    }

    public void setStatus1(String _value) {
        setValue("f_status1", _value);
    }

    // 0未开始
    // 1进行中
    // 2完成
    // 3失败
    // 4不处理

    /**
     * f_status2
     */
    public String getStatus2() {
        return getValue("f_status2");
    }

    public void setStatus2(String _value) {
        setValue("f_status2", _value);
    }

    /**
     * f_sync_type
     */
    public String getSyncType() {
        // Compared against the TASK_TYPE_OF_ codes; no check is made on write.
        return getValue("f_sync_type");
    }

    public void setSyncType(String _value) {
        setValue("f_sync_type", _value);
    }

    @NonNull
    public String getUploadImageChannel() {
        // Returns a non-null value even when the column was never set; compare it with the
        // UploadImageChannel codes 1 to 4.
        return getValueNoNull("f_upload_image_channel");
    }

    /**
     * 上传图片渠道
     *
     * @param uploadImageChannel {@link UploadImageChannel}
     */
    public void setUploadImageChannel(String uploadImageChannel) {
        setValue("f_upload_image_channel", uploadImageChannel);
    }

    public List<UploadImageInfo> getUploadImageList() {
        return mListUploadImage;
    }

    public void setUploadImageList(List<UploadImageInfo> listUploadImage) {
        // Clears then copies, so the entity keeps its own list; a null argument makes addAll throw
        // a NullPointerException after the old entries are already cleared.
        mListUploadImage.clear();
        mListUploadImage.addAll(listUploadImage);
    }

    //上传图片个数，上传成功多少张，待上传多少张，失败的多少张，上传出错多少张
    public String getf_upload_photoes() {
        // One text column holding several upload counts; its layout is set by whoever writes it
        // and is not parsed here.
        return getValue("f_upload_photoes");
    }

    public void setf_upload_photoes(String f_upload_photoes) {
        setValue("f_upload_photoes", f_upload_photoes);
    }
}
