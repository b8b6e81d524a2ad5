/*
 * Wraps one photo path and gives its form relative to the image folder. Equality and hash both go
 * through TextUtils.valueOfNoNull of the path, so they always agree, and entities match in lists
 * and sets by path alone.
 */
package net.fentalio.vsfa.v004v.camera;

import androidx.annotation.Nullable;

import java.io.Serializable;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * One photo, by its local path. A blank path stands for the add cell of a photo grid.
 */
public class PhotoPanelEntity implements Serializable
{
    private final String mOriginalPath;

    public PhotoPanelEntity(String originalPath)
    {
        mOriginalPath = originalPath;
    }

    public String getOriginalPath()
    {
        return mOriginalPath;
    }

    /**
     * The path relative to the image folder, as records store it and uploads name it.
     */
    public String getOriginalPath4save()
    {
        // Example: with the folder F, the path F + "a/1.jpg" gives "a/1.jpg"; a path outside F
        // comes back whole.
        String lPath = TextUtils.valueOfNoNull(mOriginalPath);
        String lFolder = VSfaConfig.getImageSDFolderPath();
        if (lPath.startsWith(lFolder)) {
            lPath = lPath.substring(lFolder.length());
        }
        return lPath;
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        return obj instanceof PhotoPanelEntity && TextUtils.valueOfNoNull(mOriginalPath).equals(TextUtils.valueOfNoNull(((PhotoPanelEntity) obj).mOriginalPath));
    }

    @Override
    public int hashCode()
    {
        return TextUtils.valueOfNoNull(mOriginalPath).hashCode();
    }
}
