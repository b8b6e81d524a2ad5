/*
 * Carries an int code beside the message; the known codes map to string resources. getMessageInfo
 * turns a code that is stored or sent as text back into a message for the user. A code with no
 * text of its own, including 0 from the message-only constructor, is shown through error_sync_code
 * with the number filled in.
 */
package com.sylatia.datasync2;

import com.sylatia.datasync.R;

import net.fentalio.framework.utils.TextUtils;

/**
 * A sync failure with a code; the code names the text shown to the user.
 */
public class SyncTaskException extends Exception {
    /** No network for uploading images. */
    public static final int CODE_NO_NETWORK_FOR_IMAGE = 51;
    /** An upload task with no rows to send. */
    public static final int CODE_NO_DATA_TO_UPLOAD = 54;
    /** The image is neither on the phone nor on the server. */
    public static final int CODE_IMAGE_NOT_FOUND = 59;

    private final int mCode;

    public SyncTaskException(int code, String message) {
        super(message);
        mCode = code;
    }

    public SyncTaskException(String message) {
        this(0, message);
    }

    public int getCode() {
        return mCode;
    }

    /**
     * The text of a code, or "" when the code has none.
     */
    public static String getSyncExceptionCodeMessage(int code) {
        switch (code) {
            case CODE_NO_NETWORK_FOR_IMAGE:
                return TextUtils.getString(R.string.error_upload_image_of_none_net);
            case CODE_NO_DATA_TO_UPLOAD:
                return TextUtils.getString(R.string.error_upload_task_without_data);
            case CODE_IMAGE_NOT_FOUND:
                return TextUtils.getString(R.string.error_upload_image_not_found);
            default:
                return "";
        }
    }

    /**
     * The text of a code as the server or a task record gives it (a number as text).
     */
    public static String getMessageInfo(String code) {
        int lCode;
        try {
            // The text is trimmed before parsing, e.g. " 54 " reads as 54 and gives the no-data
            // text.
            lCode = Integer.parseInt(TextUtils.valueOfNoNull(code).trim());
        } catch (NumberFormatException e) {
            // Text that isn't a number, such as a server's message, is shown as it is.
            return TextUtils.valueOfNoNull(code);
        }
        String lMessage = getSyncExceptionCodeMessage(lCode);
        // Example: "7" has no text of its own, so error_sync_code is shown with 7 filled in.
        return TextUtils.isEmpty(lMessage) ? TextUtils.getString(R.string.error_sync_code, lCode) : lMessage;
    }
}
