/*
 * Keeps the SS16_StateRegion administrative-region table in step with a web interface, and offers
 * static lookups by id, area code and place names. A download fetches the child regions of chosen
 * region ids. Each fetched id is recorded in a key-value state, and that state is wiped whenever
 * CM01_LesseeCM reports a new last-update time, so repeated calls request only ids not yet fetched
 * under the current time. TreeDialog4StateRegion holds back a level-1 click until that fetch ends,
 * then attaches the newly stored grandchildren through Dao. The location helpers turn a geocoded
 * address into a region id through a chain of looser queries, and they also gather level-2 ids
 * from the location and the customer list.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebApi4InfoReport;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;

/**
 * Region entity whose values are set and read by string keys through BaseEntity. The download path
 * writes the TID, IsDelete, StateNumber, StateCode, StateName, ParentCode and Level keys before
 * Dao saves the entity into SS16_StateRegion.
 */
public class StateRegionTreeEntityV2 extends BaseEntity {
    private static final String TAG = "StateRegionTreeEntity";
    /**
     * Hands TreeNode a query that yields the parent code and name of one undeleted region for the
     * id bound to ?1. How that query is repeated to build the path is left to
     * TreeNode.getFullTreeNodePathDisplayString.
     */
    public static String getFullTreeNodePathDisplayString(String stateId){
        return TreeNode.getFullTreeNodePathDisplayString(
                "SELECT\n" +
                        " ParentCode\n" +
                        ", StateName\n" +
                        " FROM\n" +
                        " SS16_StateRegion\n" +
                        " WHERE\n" +
                        " IsDelete = 0\n" +
                        " AND TID = ?1",stateId);
    }

    /**
     * Several regions can share one StateCode at different levels. The descending Level order puts
     * the deepest match first in the cursor, which matters because tryGetStateRegionIdFromLocation
     * keeps only the first entry of the returned map.
     */
    @NonNull
    public static Map<String, String> getLevelBestStateIdAndNameByAdCode(String adCode) {
        //此函数返回的应该是最小单元(按Level倒序)
        return DBHelper.getStringMap(DBHelper.getCursorByArgs("select TID,\n" +
                        "       StateName\n" +
                        "from SS16_StateRegion\n" +
                        "where IsDelete = 0\n" +
                        "  AND StateCode = ?1\n"+
                        "order by Level desc;",
                adCode));
    }

    /**
     * Unlike the method above, this one restricts the match to Level 3 rows, so the id can be fed
     * to the level-3-to-level-2 query in getStateRegionLevel2IdsFromDbAndLocation.
     */
    @NonNull
    public static Map<String, String> getLevel3StateIdAndNameByAdCode(String adCode) {
        //此函数返回的应一定是3级
        return DBHelper.getStringMap(DBHelper.getCursorByArgs("select TID,\n" +
                        "       StateName\n" +
                        "from SS16_StateRegion\n" +
                        "where IsDelete = 0\n" +
                        "  AND Level = 3\n" +
                        "  AND StateCode = ?1",
                adCode));
    }

    /**
     * Finds a child of the given level-3 id by exact StateName, with both arguments passed through
     * valueOfNoNull before binding. tryGetStateRegionIdFromLocation takes a null result to mean
     * there is no level-4 refinement.
     */
    @Nullable
    public static KeyValueEntity getLevel4StateIdAndNameByLevel3Key(String level3Key, String name) {
        return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("select tid, StateName\n" +
                        "from SS16_StateRegion\n" +
                        "where IsDelete = 0\n" +
                        "  and ParentCode = ?1\n" +
                        "  and StateName = ?2",
                TextUtils.valueOfNoNull(level3Key),
                TextUtils.valueOfNoNull(name)));
    }

    /**
     * Matches by province, city and district names, using SQL held in a string resource. It is the
     * fallback when the four-name match finds nothing, and the first lookup in
     * getStateIdAndNameByPcd's level-2 caller.
     */
    @NonNull
    public static Map<String, String> getStateIdAndNameByPcd(String province, String city, String district) {
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_state_id_and_name_by_pcd,
                province, city, district));
    }

    /**
     * Four-name match that includes the town; it is the strictest of the lookups tried in
     * tryGetStateRegionIdFromLocation.
     */
    @NonNull
    public static Map<String, String> getStateIdAndNameByPcdt(String province, String city, String district, String town) {
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_state_id_and_name_by_pcdt,
                province, city, district, town));
    }

    /**
     * Key-value state named StateRegionTreeEntityDownloadState. It holds one key for the last
     * update time, plus one key per fetched region id whose value is "1" when rows were stored or
     * "0" when the server returned nothing.
     */
    private static class InnerState extends BaseState{
        public InnerState() {
            super("StateRegionTreeEntityDownloadState");
        }

        @Nullable
        private String getStateRegionLastUpdateTime() {
            // Null means no time has been recorded yet. String.equals(null) is false, so the first
            // download always resets the state.
            return getString("StateRegionLastUpdateTime", null);
        }

        private void setStateRegionLastUpdateTime(String stateRegionLastUpdateTime) {
            putString("StateRegionLastUpdateTime", stateRegionLastUpdateTime).commit();
        }

        public boolean isHadDownloaded(@NonNull String stateId) {
            // Any stored value other than the "-1" default counts as downloaded. An id recorded
            // with "0" after an empty response is therefore not fetched again until the next
            // reset.
            return !getString(stateId, "-1").equals("-1");
        }

        public void resetAndUpdateStateRegionLastUpdateTime(String stateRegionLastUpdateTime){
            // Clears the editor so that the commit made by setStateRegionLastUpdateTime drops the
            // per-id flags recorded under the old time and keeps only the new time.
            mEditor.clear();
            setStateRegionLastUpdateTime(stateRegionLastUpdateTime);
        }

        /**
         * Writes the same flag for every id and commits once, after the loop.
         */
        public void saveLevel2IdsAndDownloadOnlyResult(List<String> level2Ids,boolean IsDownloadOnly){
            for (String id : level2Ids) {
                putString(id,IsDownloadOnly?"1":"0");
            }
            commit();
        }
    }
    //<editor-fold desc="下载">

    //使用一个状态，存储每次下载的省的id，如果发现最后更新时间改变，则重置缓存
    //注意：此方法有可能调用多次，但是调用多次只会下载尚未下载的省
    public static void downloadStateRegionOnline(@NonNull final Context context, @NonNull List<String> IDList, final OnDownloadStateRegionCompletedListener onDownloadStateRegionCompletedListener){
        // An empty request list is answered at once with hadException false, and nothing is
        // fetched.
        if(IDList.isEmpty()) {
            onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(false);
            return;
        }
        final InnerState state = new InnerState();
        // Stays null after a reset, which later selects the full IDList for the request.
        List<String> newLevel2Ids = null;
        // The current time from CM01_LesseeCM is compared with the stored one. A mismatch drops
        // every flag and fetches the whole IDList; otherwise only unflagged ids are fetched.
        final String stateRegionLastUpdateTime = CM01_LesseeCM.getStateRegionLastUpdateTime();
        if(!stateRegionLastUpdateTime.equals(state.getStateRegionLastUpdateTime())){
            //如果最后更新时间发生改变，则重置缓存
            LogEx.w(TAG, "检测到后台配置行政区域数据的最后更新时间和本地缓存时间不一致", "最新的=",stateRegionLastUpdateTime,"缓存的=",state.getStateRegionLastUpdateTime());
            // The new time is stored before the fetch. A failed fetch still leaves the ids
            // unflagged, so they are requested again on the next call.
            state.resetAndUpdateStateRegionLastUpdateTime(CM01_LesseeCM.getStateRegionLastUpdateTime());
        }else{
            // Example: with IDList [A, B], where A is flagged "1" and B has no entry, only [B] is
            // requested. If both are flagged, the listener gets false and no request is made.
            newLevel2Ids = new ArrayList<>();
            //如果没有发生改变，则检查是否已经缓存过
            for (String stateId:IDList) {
                if(!state.isHadDownloaded(stateId)){
                    newLevel2Ids.add(stateId);
                }
            }
            if(newLevel2Ids.isEmpty()){
                onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(false);
                return;
            }
        }
        final List<String> finalNewLevel2Ids = newLevel2Ids == null? IDList:newLevel2Ids;
        JsonObject requestJson = new JsonObject();
        // The server receives the ids as a JSON array under StateIDs.
        requestJson.add("StateIDs", JsonUtils.getGson().toJsonTree(finalNewLevel2Ids));
        // The request runs asynchronously. The table and the flags are updated only in the
        // listener below, so nothing after execute() can assume the data is present.
        new AsyncGetInterface<AsyncResponseData>(context, "BaseData.StateRegion.SeaarchChildNode", requestJson,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseData>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseData object) {
                        try {
                            // A null response is reported as an exception and no ids are flagged,
                            // so they stay eligible for the next call.
                            if (object == null) {
                                onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(true);
                                return;
                            } else if (object.isResultHadError()) {
                                // Shows the server's message and reports failure without flagging
                                // the ids.
                                ToastEx.makeTextAndShowLong(object.Message);
                                onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(true);
                                return;
                            } else if (TextUtils.isEmptyOrOnlyWhiteSpace(object.Data.StateList)) {
                                LogEx.d(TAG, "下载到的数据 object.Data.StateList 为空");
                                //不管怎样，只要成功返回了，无论数据为空或者不为空，都将此省份给缓存掉
                                state.saveLevel2IdsAndDownloadOnlyResult(finalNewLevel2Ids,false);
                                // Reported as success, so a tree click is forwarded normally even
                                // though no children were added.
                                onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(false);
                                return;
                            }
                            ArrayList<StateRegionNode> nodeList = JsonUtils.fromJson(object.Data.StateList, new TypeToken<ArrayList<StateRegionNode>>() {
                            }.getType());
                            // StateList is itself a JSON string, parsed a second time into nodes.
                            // A null or empty parse is handled like an empty string and flagged
                            // "0".
                            if(nodeList == null || nodeList.isEmpty()){
                                LogEx.d(TAG, "下载到的数据 object.Data.StateList 数量为0 ");
                                state.saveLevel2IdsAndDownloadOnlyResult(finalNewLevel2Ids,false);
                                onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(false);
                                return;
                            }
                            // Distinct parent codes of the downloaded nodes; the contains() check
                            // keeps each code once.
                            List<String> parentNodeList = new ArrayList<>();
                            List<StateRegionTreeEntityV2> nodeEntityList = new ArrayList<>(nodeList.size());
                            for(StateRegionNode node: nodeList){
                                StateRegionTreeEntityV2 entity = new StateRegionTreeEntityV2();
                                entity.setValue("TID",node.TID);
                                // IsDelete is fixed to "0", so the IsDelete = 0 filters in the
                                // lookup queries see the new rows.
                                entity.setValue("IsDelete","0");
                                entity.setValue("StateNumber",node.StateNumber);
                                entity.setValue("StateCode",node.StateCode);
                                entity.setValue("StateName",node.StateName);
                                entity.setValue("ParentCode",node.ParentCode);
                                entity.setValue("Level",node.Level);
                                nodeEntityList.add(entity);

                                //准备收集需要删除的父节点(即下载下来的节点列表中的父节点需要清理)
                                if(!parentNodeList.contains(node.ParentCode)){
                                    parentNodeList.add(node.ParentCode);
                                }
                            }

                            //删除ParentCode对应的所有已经存在的子节点
                            //否则后台删除数据后,手机无法感知到,导致手机数量会比后台的数量多
                            //ParentCode 中的单引号需转义后再拼入SQL
                            List<String> escapedParentCodeList = new ArrayList<>(parentNodeList.size());
                            for (String parentCode : parentNodeList) {
                                // Doubling each single quote keeps a parent code that contains one
                                // from ending the SQL string literal it is placed in.
                                escapedParentCodeList.add(parentCode == null ? null : parentCode.replace("'", "''"));
                            }
                            // Example: parent codes [P1, O'X] become [P1, O''X], and the join
                            // yields P1','O''X. The format pattern then wraps that into
                            // ('P1','O''X').
                            String parentCodeSqlString = android.text.TextUtils.join("','", escapedParentCodeList.toArray(new String[0]));
                            // The delete is an argument of this log call, so it runs whenever this
                            // line executes, and removing the log statement would also remove the
                            // delete. Old children of every affected parent are removed before the
                            // save, so afterwards those parents hold only the children the server
                            // returned.
                            LogEx.d(TAG, "删除ParentCode对应的所有已经存在的子节点,防止后台删除数据后,手机无法感知到,导致手机数量会比后台的数量多",
                                            "父节点数=",parentNodeList.size(),
                                            "已删除数=",DBHelper.execSQL("delete from SS16_StateRegion where ParentCode in ('%s')", parentCodeSqlString),
                                            "父节点=",parentCodeSqlString);

                            // Dao.save throws on failure, which skips the flagging below and lands
                            // in the catch. The ids are then requested again on the next call.
                            new Dao(context).save(nodeEntityList);
                            state.saveLevel2IdsAndDownloadOnlyResult(finalNewLevel2Ids,true);//最后调用这个
                            onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(false);
                            LogEx.d(TAG,"下载到的节点数量为","nodeList.size",nodeList.size());
                        } catch (Exception ex) {
                            // Any exception while parsing or storing is logged together with the
                            // response, shown in an error box and reported as failure.
                            LogEx.e(TAG, "接口执行完毕后的回调异常",ex,JsonUtils.toJson(object));
                            MessageUtils.showErrorMessageBox(context, "处理下载的数据时发生异常", String.format(TextUtils.getString(R.string.z1155),ex.toString()),false);
                            onDownloadStateRegionCompletedListener.onDownloadStateRegionCompleted(true);
                        }
                    }
                }, AsyncResponseData.class).execute();
    }

    private static class ResponseData{
        /**
         * Holds the region list as a JSON string, not as a parsed array.
         */
        String StateList;
    }
    /**
     * Gson target for one downloaded region. Each field is a string copied into the entity key of
     * the same name, and ParentCode is what the delete and the tree attachment key on.
     */
    private static class StateRegionNode{
        String TID;
        String StateNumber;
        String StateCode;
        String StateName;
        String ParentCode;
        String Level;
    }
    /**
     * Typed wrapper that lets AsyncGetInterface deserialize the response into Data, Message and an
     * error flag.
     */
    private static class AsyncResponseData extends AsyncBaseEntity<ResponseData> {}

    public interface OnDownloadStateRegionCompletedListener{
        /**
         * hadException is true for a null response, a server error or a processing exception. It
         * is false both when nothing needed fetching and when data was stored.
         */
        void onDownloadStateRegionCompleted(boolean hadException);
    }
    //</editor-fold>

    public static class TreeDialog4StateRegion extends TreeDialog{
        private static final int LEVEL_2 = 1;
        private static final int LEVEL_3 = 2;
        private final Dao mDAO;
        /**
         * Built with the same state name the download uses, so a province fetched elsewhere is not
         * fetched again from the dialog.
         */
        private final InnerState mState = new InnerState();
        public TreeDialog4StateRegion(@NonNull Context context, @NonNull CharSequence title, @NonNull List<TreeNode> list, @NonNull OnTreeNodeClickListener onTreeNodeClickListener) {
            super(context, title, list, onTreeNodeClickListener);
            mDAO = new Dao(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // INVISIBLE rather than GONE hides the search field but keeps its layout space.
            findViewById(R.id.search).setVisibility(View.INVISIBLE);
            // Keeps the listener installed by the base dialog so it can still run after the
            // optional download.
            final OnItemClickListenerEx superOnItemClickListener = (OnItemClickListenerEx) mListView.getOnItemClickListener();
            mListView.setOnItemClickListener(mOnTreeItemClickListener = new OnItemClickListenerEx<TreeNode>() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final TreeNode item) {
                    // Only level-1 nodes trigger a download. Clicks on other levels, and on
                    // level-1 nodes already flagged, go straight to the original listener.
                    if(item.getLevel() == 1){//如果是1级(省份),则检查是否已经下载,如果没有下载，则尝试下载
                        if(!mState.isHadDownloaded(item.getID())){
                            // Only the province id is requested. On failure a toast is shown and
                            // the click is never forwarded, so the user has to click again.
                            downloadStateRegionOnline(TreeDialog4StateRegion.this.getContext(), Collections.singletonList(item.getID()), new OnDownloadStateRegionCompletedListener() {
                                @Override
                                public void onDownloadStateRegionCompleted(boolean hadException) {
                                    LogEx.d(TAG,"downloadStateRegion","onDownloadStateRegionCompleted","isFaild",hadException);
                                    if(hadException){
                                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1156));
                                    }else {
                                        ToastEx.show(TextUtils.getString(R.string.p1157));
                                        // After a successful download, each second-level child
                                        // of the downloaded province gets its newly stored
                                        // children attached from the database.
                                        for (TreeNode node: Collections.singletonList(item)) {
                                            // The province's direct children were loaded without
                                            // their own children. Each one gets the rows now
                                            // stored under its id, and the parent is set by hand
                                            // because the by-parent query reports an empty parent
                                            // id.
                                            for (TreeNode childNodeWithoutChild:node.getChilds()) {
                                                List<TreeNode> children = mDAO.getListStateRegionEntityByParentCode(childNodeWithoutChild.getID());
                                                LogEx.d(TAG,"downloadStateRegion",childNodeWithoutChild.getName(),"新补充的节点","children.size",children.size());
                                                if(children.isEmpty()){
                                                    continue;
                                                }
                                                for (TreeNode child : children) {
                                                    child.setParent(childNodeWithoutChild);
                                                }
                                                childNodeWithoutChild.addChilds(children);
                                            }
                                        }
                                        // Forwarded only after the children are attached, so the
                                        // original listener sees the expanded subtree.
                                        superOnItemClickListener.onItemClick(parent, view, position, id, item);
                                    }
                                }
                            });
                            // Returning here leaves the click to the download callback; forwarding
                            // now would show the province before its grandchildren exist.
                            LogEx.d(TAG,"downloadStateRegion","当需要触发下载时,则不再马上触发回调onTreeNodeClick",item);
                            return;
                        }else{
                            LogEx.d(TAG,"downloadStateRegion","当已经下载过时,正常继续流程",item);
                        }
                    }
                    superOnItemClickListener.onItemClick(parent, view, position, id, item);
                }
            });
        }

    }

    public static class Dao extends BaseEntityDao<StateRegionTreeEntityV2> {
        public Dao(Context context) {
            super(context);
        }

        @NonNull
        public List<TreeNode> getListStateRegionEntity(@Nullable Map<String, TreeNode> mapForUpdate) {
            // Builds the full tree from every row of the sql_get_stateRegions query, reading id,
            // name and parent through the entity getters. mapForUpdate is passed unchanged to
            // TreeNode.buildTree.
            return TreeNode.buildTree(getList(R.string.sql_get_stateRegions), mapForUpdate, new TreeNode.OnTreeNodeFieldDataExtractListener<StateRegionTreeEntityV2>(){
                @Override
                @NonNull
                public String getID(@NonNull StateRegionTreeEntityV2 obj) {
                    return obj.getTID();
                }

                @Override
                @NonNull
                public String getName(StateRegionTreeEntityV2 obj) {
                    return obj.getName();
                }

                @NonNull
                @Override
                public String getParentId(StateRegionTreeEntityV2 obj){
                    return obj.getParentID();
                }
            });
        }

        /**
         * Looks up the name for one id with the resource query and passes the result through
         * valueOfNoNull.
         */
        public static String getStateRegionName(String stateRegionID) {
            return TextUtils.valueOfNoNull(DBHelper.getScalar(R.string.sql_get_stateRegionName, stateRegionID));
        }

        @NonNull
        public List<TreeNode> getListStateRegionEntityByParentCode(String parentCode) {
            // Loads the direct children of parentCode. Every row reports an empty parent id, so
            // linking the rows to their parent is left to the caller, as the dialog does after a
            // download.
            return TreeNode.buildTree(getListByArgs(R.string.sql_get_stateRegions_by_pid, parentCode), null, new TreeNode.OnTreeNodeFieldDataExtractListener<StateRegionTreeEntityV2>(){
                @Override
                @NonNull
                public String getID(@NonNull StateRegionTreeEntityV2 obj) {
                    return obj.getTID();
                }

                @Override
                @NonNull
                public String getName(StateRegionTreeEntityV2 obj) {
                    return obj.getName();
                }

                @NonNull
                @Override
                public String getParentId(StateRegionTreeEntityV2 obj){
                    return "";
                }
            });
        }

        /**
         * Always writes into SS16_StateRegion, and exceptions propagate to the caller.
         */
        public void save(List<StateRegionTreeEntityV2> stateRegion) throws Exception {
            super.save("SS16_StateRegion", stateRegion);
        }
    }

    /**
     * These getters read the ID, NAME and ParentID keys, not the TID, StateName and ParentCode
     * keys written during download. The tree builders in Dao apply them to rows from the resource
     * queries.
     */
    public String getTID() {
        return getValue("ID");
    }
    public String getID() {
        return getValue("ID");
    }
    public String getName() {
        return getValue("NAME");
    }

    public String getParentID() {
        return getValue("ParentID");
    }

    public void setTID(String tid) {
        setValue("TID",tid);
    }

    @NonNull
    public static List<String> getSelfAndParentTotalStateRegionIDList(String stateRegionId) {
        List<String> stateRegionList = new ArrayList<>();
        // Walks upward: each pass records the current id, then looks up its ParentCode, and the
        // loop stops at the first blank value. Example: district D under city C under province P,
        // which has no parent, yields [D, C, P]. A blank starting id yields an empty list.
        while(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(stateRegionId)){
            stateRegionList.add(TextUtils.valueOfNoNull(stateRegionId));
            stateRegionId = DBHelper.getStringByArgs("SELECT ParentCode " +
                    " FROM SS16_StateRegion" +
                    " WHERE IsDelete = 0 " +
                    "  AND TID = ?1 " +
                    "LIMIT 1;",stateRegionId);
        }
        return stateRegionList;
    }

    //尝试通过位置信息来获取最后的行政区域的ID
    @Nullable
    public static KeyValueEntity tryGetStateRegionIdFromLocation(LocationEx location) {
        // Collects a note at each fallback step, and the finally block reports those notes. Even a
        // successful match reached through a fallback or a level-4 refinement is therefore
        // reported when isEnableDownloadLevel4StateRegion is on.
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        try {
            //1.用省，市，区县，乡镇精确查找
            Map<String, String> stateIdAndName = getStateIdAndNameByPcdt(location.getProvince(), location.getCity(), location.getDistrict(),location.getTown());
            // The exact four-name match comes first. Each looser match replaces the map only when
            // the previous one came back empty.
            if(stateIdAndName.isEmpty()){
                debugInfoBuilder.append("无法通过百度返回的省市区县4级匹配行政区域","\t","location=",JsonUtils.toJson(location),"\t");
                //2.如果无法精确匹配,则按省，市，区县匹配
                stateIdAndName = StateRegionTreeEntityV2.getStateIdAndNameByPcd(location.getProvince(), location.getCity(), location.getDistrict());
            }
            if(stateIdAndName.isEmpty()){
                debugInfoBuilder.append("按省市区3级也无法匹配","\t");
                //3.如果还无法匹配,则按AdCode匹配到最近级
                stateIdAndName = getLevelBestStateIdAndNameByAdCode(location.getAdCode());
            }
            // An empty map after all three steps returns null, and the notes gathered so far are
            // still reported.
            if(stateIdAndName.isEmpty()){
                debugInfoBuilder.append("按AdCode也无法匹配","\t");
                //4.如还是无法匹配,终于放弃了
                return null;
            }
            //5.取匹配到的第一条记录
            Map.Entry<String, String> entry = stateIdAndName.entrySet().iterator().next();
            // Only the first map entry is used; its id becomes the parent for the level-4 lookup.
            String stateID = entry.getKey();

            //6.在此基础上按乡镇名称尝试匹配4级
            KeyValueEntity level4StateRegion = StateRegionTreeEntityV2.getLevel4StateIdAndNameByLevel3Key(stateID, location.getTown());
            // A child of the matched id with the location's town name wins over the match itself.
            // Example: the three-name step returns district X, and X has a child named after town
            // T, so that child's id and name are returned instead of X.
            if(level4StateRegion != null){
                debugInfoBuilder.append("中间名称可能发生变化","\t");
                //如果能匹配到4级,则认为这级ID要更严谨,同时记录可能发生变化的情况
                return level4StateRegion;
            }
            // Without a level-4 child, the matched entry itself is returned.
            return new KeyValueEntity(entry);
        } catch (Exception ex) {
            debugInfoBuilder.append("通过地址解析行政区域出现未知异常","\t",ex);
            LogEx.e(TAG, "通过地址解析行政区域出现未知异常", ex);
            return null;
        } finally {
            // Runs on every exit, including the null returns and the exception path, which appends
            // the exception. When no notes were appended, nothing is reported.
            if(debugInfoBuilder.length() > 0 && CM01_LesseeCM.isEnableDownloadLevel4StateRegion()){
                //有调试信息时,则报告出来
                WebApi4InfoReport.reportInfo("SS16_StateRegion", debugInfoBuilder.toString());
            }
        }
    }

    @NonNull
    public static List<String> getStateRegionLevel2IdsFromDbAndLocation(@Nullable LocationEx currentLocation) {
        List<String> level2Ids = new ArrayList<>();
        // A null location skips straight to the customer list, so at most one level-2 id comes
        // from the location.
        if(currentLocation != null) {
            Map<String, String> level3NameAndIds = getStateIdAndNameByPcd(currentLocation.getProvince(), currentLocation.getCity(), currentLocation.getDistrict());
            // The AdCode fallback uses the level-3-only query, because the next step maps a
            // level-3 id to its level-2 parent.
            if(level3NameAndIds.isEmpty()){
                level3NameAndIds = StateRegionTreeEntityV2.getLevel3StateIdAndNameByAdCode(currentLocation.getAdCode());
            }
            LogEx.d(TAG, "DEBUG INFO", "通过定位拿到的行政区域节点为:", level3NameAndIds);
            if (level3NameAndIds != null && level3NameAndIds.size() > 0) {
                Iterator<String> iterator = level3NameAndIds.keySet().iterator();
                if (iterator.hasNext()) {
                    // Only the first level-3 match is used. It is replaced by its level-2 parent,
                    // and a blank result adds nothing.
                    String id = iterator.hasNext() ? iterator.next() : "";
                    //通过3级节点查找其所属的2级节点
                    id = DBHelper.getStringByArgs(R.string.sql_get_state_level2_id_by_level3_id, id);
                    LogEx.d(TAG, "DEBUG INFO", "通过定位拿到的Level2的行政区域节点为:", id);
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(id)) {
                        level2Ids.add(id);
                    }
                }
            }
        }

        List<String> level2IdsFromCustomerList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_state_level2_ids_from_customer_list));
        if(level2IdsFromCustomerList != null && level2IdsFromCustomerList.size() > 0) {
            LogEx.d(TAG, "DEBUG INFO", "通过客户列表拿到的Level2的行政区域节点为:", level2IdsFromCustomerList);
            //如果仅有一个,而且和下载到的Level2是一样的,则可以清空原先的,使用Level2IdsFromCustomerList来代替
            if(level2Ids.size() == 1 && level2IdsFromCustomerList.contains(level2Ids.get(0))){
                // Example: location [L2a] with customers [L2a, L2b] gives [L2a, L2b] rather than
                // [L2a, L2a, L2b]. A location id L2c not in that list gives [L2c, L2a, L2b].
                level2Ids.clear();
            }
            level2Ids.addAll(level2IdsFromCustomerList);
        }

        LogEx.d(TAG, "DEBUG INFO", "Level2的最终行政区域节点为:", level2Ids);
        // Never null; the list is empty when neither the location nor the customer list yields an
        // id.
        return level2Ids;
    }
}
