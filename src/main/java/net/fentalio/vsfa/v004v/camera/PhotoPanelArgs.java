/*
 * Carries the photo panel's settings in and its photos out; being Serializable, the whole object,
 * watermark lines included, can be stored in an Intent or Bundle.
 */
package net.fentalio.vsfa.v004v.camera;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the photo panel is asked for, and, in its result, the photos it took (PhotoList).
 */
public class PhotoPanelArgs implements Serializable
{
    public List<PhotoPanelEntity> PhotoList;
    /**
     * The longer side of a saved photo, in pixels.
     */
    public int MaxPhotoSize;
    /**
     * The JPEG quality of a saved photo.
     */
    public int PhotoQuantity;
    public int MaxPhotoTakeCount;
    /**
     * 1: the camera starts as soon as the panel opens.
     */
    public int StartMode;
    public String PhotoSdCardDir;
    public boolean mIsNeedAddWaterMark;
    /**
     * A LinkedHashMap keeps insertion order; adding a key again replaces its value but keeps its
     * first place.
     */
    private final LinkedHashMap<String, String> mWaterMarkInfo = new LinkedHashMap<>();

    /**
     * One watermark line (the key says what it is, e.g. "03" the customer's name), drawn in the
     * order added.
     */
    public void addWaterMark(String key, String value)
    {
        // addWaterMark only ever sets the flag; turning it off is left to the public field.
        mIsNeedAddWaterMark = true;
        mWaterMarkInfo.put(key, value);
    }

    @NonNull
    public Map<String, String> getWaterMarkInfo()
    {
        // The map itself is returned, so changes made through it reach these args.
        return mWaterMarkInfo;
    }
}
