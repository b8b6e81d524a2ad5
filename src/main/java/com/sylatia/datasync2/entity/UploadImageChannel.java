/*
 * Groups the image upload channel codes, the strings 1 to 4, that SyncTaskInfo stores in
 * f_upload_image_channel.
 */
package com.sylatia.datasync2.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention the annotation is dropped at compile time, so only the constants remain in
 * use.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface UploadImageChannel {
    /**
     * 阿里云.OSS
     */
    String TYPE_UPLOAD_IMAGE_CHANNEL_1_OSS="1";
    /**
     * 华为云.OBS
     */
    String TYPE_UPLOAD_IMAGE_CHANNEL_2_OBS="2";

    /**
     * 百度云.BOS
     */
    String TYPE_UPLOAD_IMAGE_CHANNEL_3_BOS="3";

    /**
     * 腾讯云.COS
     */
    String TYPE_UPLOAD_IMAGE_CHANNEL_4_COS="4";
}
