/*
 * Reads back the nearby dealers saved in the state of that name, one public-field object per
 * dealer.
 */
package net.fentalio.vsfa.v102v.customer;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The dealers found near the user, kept as a JSON list under "JSON".
 */
public class DownloadedNearbyDealerInfoState extends BaseState
{
    public DownloadedNearbyDealerInfoState()
    {
        super("DownloadedNearbyDealerInfoState");
    }

    @NonNull
    public List<DownloadedNearbyDealerInfo> getDownloadedNearbyDealerInfoList()
    {
        // An empty list is passed as the fallback for when nothing is stored under JSON.
        return JsonUtils.fromJson(getString("JSON", null), new TypeToken<ArrayList<DownloadedNearbyDealerInfo>>() {}.getType(), new ArrayList<DownloadedNearbyDealerInfo>());
    }

    public static class DownloadedNearbyDealerInfo
    {
        /**
         * Public fields named after the keys of each stored dealer object, which is how the
         * TypeToken read fills them.
         */
        public String DealerID;
        public String DealerName;

        public String getDealerID()
        {
            return DealerID;
        }

        public String getDealerName()
        {
            return DealerName;
        }
    }
}
