/*
 * Reads organizations and their links to customers from the local database, mostly through static
 * helpers that run SQL via DBHelper. The main path is getCustomerOrgIdList. It finds the orgs
 * linked to a customer, falls back to a given org id, then climbs parent links to collect every
 * ancestor, and caches the result. The other helpers return an org's path display, the first
 * linked org for a customer, or a name for an id. isOrgManager checks the logged-in person's type
 * within the login org.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class MS03_OrganizationEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS03_Organization";
    public static boolean isOrgManager() {
        // ?1 is the login entity's OrgID and ?2 its PersonID. The result is true only when
        // PersonTypeKey converts to 1; 0 is passed to obj2int as the default.
        return 1 == Utils.obj2int(DBHelper.getStringByArgs("SELECT PersonTypeKey " +
                        "FROM RS01_Person_Org_MAIN_VIEW " +
                        "WHERE IsDelete = 0 " +
                        "AND OrgID = ?1 " +
                        "AND PersonID = ?2"
                , new String[]{VSfaConfig.getLastLoginEntity().getOrgID(), VSfaConfig.getLastLoginEntity().getPersonID()}), 0);
    }
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }


    public void setIsEnabled(String IsEnabled) {
        setValue("IsEnabled", IsEnabled);
    }

    public String getOrgName() {
        return getValueNoNull("OrgName");
    }

    public void setOrgName(String OrgName) {
        setValue("OrgName", OrgName);
    }

    public String getOrgNumber() {
        return getValueNoNull("OrgNumber");
    }

    public void setOrgNumber(String OrgNumber) {
        setValue("OrgNumber", OrgNumber);
    }

    public String getOrgType() {
        return getValueNoNull("OrgType");
    }

    public void setOrgType(String OrgType) {
        setValue("OrgType", OrgType);
    }

    public String getParentID() {
        return getValueNoNull("ParentID");
    }

    public void setParentID(String ParentID) {
        setValue("ParentID", ParentID);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao<MS03_OrganizationEntity> {

        public DAO(Context context) {
            super(context);
        }

        @NonNull
        public static List<String> getCustomerOrgIdList(String customerId,String orgId,String serverType) {
            // The key holds serverType, customerId and the fallback orgId.
            final String cacheKey = "getCustomerOrgIdList."+serverType + customerId + "." + orgId;
            // A hit returns the stored list at once, so database changes are not seen until this
            // cache entry is removed.
            if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)) {
                //noinspection unchecked
                return (List<String>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            }

            final List<String> customerOrgIdList = DBHelper.getStringList(DBHelper.getCursor("SELECT OrgID\n" +
                    "FROM RS08_Org_Customer RS08\n" +
                    "WHERE RS08.CustomerID = ?1\n" +
                    "  AND RS08.IsDelete = 0\n" +
                    "  AND RS08.f_server_type = ?2\n",new Object[]{TextUtils.valueOfNoNull(customerId), TextUtils.valueOfNoNull(serverType)}));
            // The fallback org id is used only when the customer has no linked org and the id is
            // not blank. A blank orgId leaves the list empty, so an empty list is cached and
            // returned.
            if (customerOrgIdList.isEmpty() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orgId)) {
                customerOrgIdList.add(orgId);
            }
            // Collect every org id together with all of its ancestors, without duplicates
            List<String> orgList = new ArrayList<>();
            String curId;
            for (String id : customerOrgIdList) {
                curId = id;
                // Each walk climbs to the root, even through ids already collected, but contains
                // keeps every id once. Example: a customer linked to A and C, both children of B
                // whose ParentID is empty, gives [A, B, C].
                while (null != curId && !TextUtils.isEmptyOrOnlyWhiteSpace(curId)) {
                    if (!orgList.contains(curId)) orgList.add(curId);
                    final String queryParentOrgIdSql = "SELECT T.ParentID\n" +
                            "FROM MS03_Organization AS T\n" +
                            "WHERE T.IsDelete = 0\n" +
                            "  AND T.IsEnabled = 1\n" +
                            "  AND T.f_server_type = ?2\n" +
                            "  AND T.TID = ?1;";
                    // The parent is read only from enabled, undeleted rows of the same server
                    // type, with ?1 as the current id. The loop ends once the lookup gives null or
                    // a blank id.
                    curId = DBHelper.getStringByArgs(queryParentOrgIdSql, new String[]{curId, TextUtils.valueOfNoNull(serverType)});
                }
            }
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey,orgList);
        }

        public static String getFullTreeNodePathDisplayString(String currentOrgId) {
            // The query yields ParentID and OrgName for the enabled, undeleted org whose TID is
            // bound to ?1. TreeNode receives this query together with the starting id.
            return TreeNode.getFullTreeNodePathDisplayString("SELECT ParentID, OrgName\n" +
                    "FROM MS03_Organization_MAIN_VIEW\n" +
                    "WHERE IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and TID = ?1;",currentOrgId);
        }
        @Nullable/*RS08如果配置了多个organId，这里只会取第一个*/
        public static KeyValueEntity getOrgIdAndNameByMs07Id(String customerId) {
            // A null or blank customer id returns null without querying.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(customerId)){
                return null;
            }
            // The RS08 link and the org must both be undeleted, and the org must be enabled.
            // Unlike getCustomerOrgIdList, no server type filter applies here.
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("SELECT MS03.TID, MS03.OrgName\n" +
                    "FROM MS03_Organization MS03\n" +
                    "         INNER JOIN RS08_Org_Customer RS08\n" +
                    "                    ON RS08.IsDelete = 0\n" +
                    "                        AND RS08.OrgID = MS03.TID\n" +
                    "                        AND RS08.CustomerID = ?1\n" +
                    "WHERE MS03.IsDelete = 0\n" +
                    "  AND MS03.IsEnabled = 1\n" +
                    "LIMIT 1;",new String[]{customerId}));
        }
        @NonNull
        public static String getSelectedOrgName(String id) {
            // Matches on TID alone, with no IsDelete or IsEnabled filter, and gives an empty
            // string when no row is found.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT OrgName FROM MS03_Organization WHERE TID = ?1 LIMIT 1",new String[]{id}));
        }
    }
}
