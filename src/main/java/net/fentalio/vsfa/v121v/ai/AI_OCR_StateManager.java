/*
 * Persists the list of photos last sent for recognition, per visit and scene. The list is kept as
 * a JSON string in a BaseState store whose name combines the visit record ID and the scene.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * The photos last sent to AI recognition in one scene (2: sales) of a visit.
 */
public class AI_OCR_StateManager extends BaseState
{
    private AI_OCR_StateManager(Context context, String name)
    {
        super(context, name);
    }

    public static AI_OCR_StateManager newVisitStateInstance(Context context, String visitRecordId, int scene)
    {
        // For example, visit R1 in scene 2 uses the store named AiOcr_R1_2, so each scene of a
        // visit keeps its own list.
        return new AI_OCR_StateManager(context, "AiOcr_" + visitRecordId + "_" + scene);
    }

    public List<PhotoPanelEntity> getLastOcrPhotos()
    {
        List<PhotoPanelEntity> lList = JsonUtils.fromJson(getString("LastOcrPhotos", "[]"), new TypeToken<List<PhotoPanelEntity>>(){}.getType());
        // An absent key reads as the default "[]". A null parse still becomes an empty list, so
        // callers never get null.
        return lList == null ? new ArrayList<>() : lList;
    }

    public void setLastOcrPhotos(List<PhotoPanelEntity> photos)
    {
        putString("LastOcrPhotos", JsonUtils.toJson(photos)).commit();
    }
}
