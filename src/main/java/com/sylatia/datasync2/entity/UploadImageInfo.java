/*
 * Each accessor reads or writes one named column of the row's value map; IsDelete and PhotoUrl can
 * be read back, TaskID and f_id only written.
 */
package com.sylatia.datasync2.entity;

import net.fentalio.framework.db.BaseEntity;

/**
 * One image to upload (table t_sync_image_upload); IsDelete "1" once it is on the server.
 */
public class UploadImageInfo extends BaseEntity {
    public void setId(String id) {
        setValue("f_id", id);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public void setTaskID(String taskID) {
        setValue("TaskID", taskID);
    }

    public String getPhotoUrl() {
        return getValue("PhotoUrl");
    }

    public void setPhotoUrl(String photoUrl) {
        setValue("PhotoUrl", photoUrl);
    }
}
