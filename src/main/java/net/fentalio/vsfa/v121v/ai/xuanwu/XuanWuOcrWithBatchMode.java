/*
 * Runs an online image-recognition request for a whole batch of visit photos in the background and
 * turns the service's reply into an AI_OCR_Result, which is handed to a listener on the UI thread.
 * doInBackground_1_requestData derives a batch UUID from the photo list and returns a reply
 * already cached under that UUID, or else posts the photo URLs and caches the raw reply; when the
 * nearby-store check is on, it also sends recognition batch IDs of nearby stores visited the same
 * day. doInBackground_2_processResponseData parses that reply into item counts or values,
 * per-photo errors for duplicate or recaptured images, and per-photo boxes, then saves to the
 * database and records the result in the shared visit state. The batch UUID and the order of the
 * photo list tie the two steps together, because the service answers with photo indexes that are
 * mapped back to positions in that same list.
 */
package net.fentalio.vsfa.v121v.ai.xuanwu;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.MaLiUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrSuccessListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XuanWuOcrWithBatchMode extends ParallelAsyncTask4IoWithDialog<String>
{
    private static final String TAG = "XuanWuOcrWithBatchMode";
    private final Context mContext;
    private final AI_OCR_Args mAiOcrArgs;
    /**
     * Set in doInBackground_1_requestData and used as the key of every per-batch state entry
     * afterwards, so the processing step only works after the request step has run on this
     * instance.
     */
    private String mTotalImageListUUID;

    /**
     * Per visit and OCR type state, which holds the cached reply, timing stamps, boxes and last
     * result for each batch UUID.
     */
    private final AI_OCR_StateManager.VisitState mState;
    private final String mToken;
    private final OnAiOcrSuccessListener mListener;
    /**
     * Taken from the arguments as is; its order defines the indexes sent to the service and the
     * indexes the reply uses for boxes.
     */
    private final List<PhotoPanelEntity> mHadTakedPhotos;

    public XuanWuOcrWithBatchMode(Context context, AI_OCR_Args aiOcrArgs, String token, OnAiOcrSuccessListener listener)
    {
        super(context, "AI识别");
        this.mContext = context;
        mAiOcrArgs = aiOcrArgs;
        mToken = token;
        mListener = listener;
        mState = AI_OCR_StateManager.newVisitStateInstance(context, aiOcrArgs.getVisitId(), aiOcrArgs.getAiOcrType());
        mHadTakedPhotos = aiOcrArgs.getPhotoList();
    }

    @Override
    protected String doInBackground_1_requestData() throws Exception
    {
        updateWaitingDialogMessage("在线识别中……");
        // The cache lookup, the timing stamps and the box map all use this UUID, so a rerun whose
        // batch maps to the same UUID reuses the stored reply instead of posting again.
        mTotalImageListUUID = AI_OCR_StateManager.getImageUUID4BatchMode(mHadTakedPhotos, null);
        AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType());

        mState.setLastOcrPhotos(mHadTakedPhotos);
        mState.setPhotosByImageUUID(mTotalImageListUUID,mHadTakedPhotos);
        String cachedJson = mState.getResultJson(mTotalImageListUUID);

        // Only a non-blank cached reply skips the network; a reply cleared after an error or a
        // format failure falls through to the online request.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(cachedJson))
        {
            LogEx.i(TAG,"成功拿到缓存后的识别结果","imageUUID=",mTotalImageListUUID, "JSON.length=",cachedJson.length());
            return cachedJson;
        }
        return doInBackground_1_requestDataOnline();
    }


    private String doInBackground_1_requestDataOnline() throws Exception
    {
        // The start time is stamped once per batch UUID, so a retry after a failed reply keeps the
        // first attempt's time.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(mTotalImageListUUID)))
            mState.setOcrStartTime(mTotalImageListUUID,VSfaInnerClock.getCurrentDateTime4DB());

        String requestUrl;
        JSONObject requestJson;
        CustomerEntity customerEntity = null;
        // The nearby-store similar-image check runs for every OCR type other than 61, and only
        // when the main-server setting is on; if the customer lookup returns null, the plain
        // request below is used instead.
        if(mAiOcrArgs.getAiOcrType() != 61 &&
                CM01_LesseeCM.getBoolOnlyFromMainServer("EnableXuanWuAiOcrNearbyCusCheck"))
        {
            // 附近门店相似图检查:带上当前门店编码,并附上当天附近其它门店的识别批次
            customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(mAiOcrArgs.getCustomerID());
        }
        if(customerEntity != null)
        {
            // Each OCR type has its own endpoint setting, named by appending the type number to
            // the setting name, and the nearby-check endpoint is a separate setting from the plain
            // one.
            requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("XuanWuAiOcrWithCusNoUrl" + mAiOcrArgs.getAiOcrType());

            JSONArray imageListJson = new JSONArray();
            for (int i = 0; i < mHadTakedPhotos.size(); i++) {
                PhotoPanelEntity photo = mHadTakedPhotos.get(i);
                JSONObject imageJson = new JSONObject();
                // The index is the photo's position in mHadTakedPhotos as a string, e.g. the third
                // photo is "2"; reply locations and duplicate reindexes refer back to these
                // positions.
                imageJson.put("index", String.valueOf(i));
                imageJson.put("imageurl", CM01_LesseeCM.getImageServerHost() + photo.getOriginalPath4save());
                imageJson.put("storecode", customerEntity.getTID());
                imageListJson.put(imageJson);
            }

            requestJson = new JSONObject();
            requestJson.put("new_imagelist", imageListJson);
            // old_imagelist holds batch IDs of earlier recognitions at other stores and is an
            // empty array when none qualify.
            requestJson.put("old_imagelist", doInBackground_1_requestDataOnline_getImageListOld(customerEntity));
        }
        else
        {
            requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("XuanWuAiOcrUrl" + mAiOcrArgs.getAiOcrType());
            JSONArray imageListJson = new JSONArray();
            for (int i = 0; i < mHadTakedPhotos.size(); i++) {
                PhotoPanelEntity photo = mHadTakedPhotos.get(i);
                JSONObject imageJson = new JSONObject();
                imageJson.put("index", String.valueOf(i));
                imageJson.put("imageurl", CM01_LesseeCM.getImageServerHost() + photo.getOriginalPath4save());

                imageListJson.put(imageJson);
            }
            requestJson = new JSONObject();
            requestJson.put("imagelist", imageListJson);
        }
        String postData = requestJson.toString();
        LogEx.i(TAG, "在线请求识别结果", "imageUUID=",mTotalImageListUUID,"照片数量=", mHadTakedPhotos.size(), "CusIsNull=", (customerEntity==null),"请求接口地址=",requestUrl,"请求接口数据=",postData);

        mState.setUploadStartTime(mTotalImageListUUID,VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultStartTime(mTotalImageListUUID,VSfaInnerClock.getCurrentDateTime4DB());
        // A single POST with a JSON body and the token header; both the upload window and the
        // result-request window are stamped around this one call.
        final String responseJson = NetUtils.postWithString(requestUrl, postData, false, new String[]{"Content-Type", "application/json"},
                new String[]{"Token", mToken});
        mState.setUploadEndTime(mTotalImageListUUID,VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultEndTime(mTotalImageListUUID,VSfaInnerClock.getCurrentDateTime4DB());
        // The raw response is cached under the batch UUID before parsing. A later run with the
        // same photos reuses it even if processing below failed; an error response is dropped
        // from the cache again when it is processed, so a retry asks the server.
        mState.setResultJson(mTotalImageListUUID,responseJson);

        LogEx.i(TAG,"获取的识别结果=", responseJson.length(),
                "请求耗时=", (SystemClock.elapsedRealtime() - mStartTime),
                "总的耗时=", (SystemClock.elapsedRealtime() - mStartTime),responseJson);
        return responseJson;
    }

    private JSONArray doInBackground_1_requestDataOnline_getImageListOld(CustomerEntity currCustomerEntity) throws JSONException
    {
        // The map is rebuilt on each call, so getCustomerName later resolves names only from the
        // stores gathered for this request.
        mCusIdAndNameMap.clear();
        JSONArray jsonArray = new JSONArray();

        // Selects work records of the same work template whose EndDateTime falls on the same
        // calendar day as the current inner clock time, comparing the first ten characters of each
        // timestamp, newest first.
        Map<String, Map<String, String>> records = DBHelper.getIdAndRowMapByArgs(
                DBHelper.getCursorByArgs("select CustomerID\n" +
                        "     , TID AS MS140ID\n" +
                        "     , CustomerName\n" +
                        "     , LAT\n" +
                        "     , LNG\n" +
                        "     , EndDateTime\n" +
                        "from MS140_WorkRecord\n" +
                        "where IsDelete = 0\n" +
                        "  and WorkTemplateID = ?1\n" +
                        "  and date(substr(EndDateTime, 1, 10)) = date(substr(?2, 1, 10))\n" +
                        "ORDER BY EndDateTime DESC;"
                        ,new String[]{mAiOcrArgs.getWorkTemplateID(), VSfaInnerClock.getCurrentDateTime4DB()}));

        // The entry keyed by the current customer ID is dropped before comparison; with no other
        // entry left, an empty array is sent.
        records.remove(mAiOcrArgs.getCustomerID());
        if(records.isEmpty()) return jsonArray;

        List<Map<String, String>> orderedByDateTime = new ArrayList<>();

        // 最近完成的一家总是参与比较,其余的只取距离范围内的
        Iterator<Map.Entry<String, Map<String, String>>> iterator = records.entrySet().iterator();
        // The first entry in the map's iteration order is kept whatever its distance; only the
        // remaining entries go through the distance filter.
        Map<String, String> firstRecord = iterator.next().getValue();
        orderedByDateTime.add(firstRecord);
        LogEx.i(TAG, "不同门店相似图","取到上一家=",firstRecord.get("CustomerName"),firstRecord.get("EndDateTime"));
        if(iterator.hasNext())
        {
            double currLat = Utils.obj2double(currCustomerEntity.getLAT());
            double currLng = Utils.obj2double(currCustomerEntity.getLNG());
            // distanceBetween reports meters, so the default range is 500 meters: with that
            // default, a store 320 m away is kept and one 650 m away is left out.
            int distRange = CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("XuanWuAiOcrWithCusOtherCusDistance",500);
            // distanceBetween writes the distance into the first element, so one array is reused
            // across the loop.
            float[] results = new float[1];
            while (iterator.hasNext())
            {
                Map<String, String> record = iterator.next().getValue();
                Location.distanceBetween(currLat, currLng, Utils.obj2double(record.get("LAT")), Utils.obj2double(record.get("LNG")), results);
                if(results[0] <= distRange)
                {
                    orderedByDateTime.add(record);
                    LogEx.i(TAG, "不同门店相似图","取附近店距离标准=",distRange,"实际=",results[0],record.get("CustomerName"),record.get("EndDateTime"));
                }
            }
        }

        for (Map<String, String> record : orderedByDateTime)
        {
            String otherCustomerId = record.get("CustomerID");
            String otherCustomerName = record.get("CustomerName");
            String ms140ID = record.get("MS140ID");

            // The name is recorded before the result checks, so a store skipped for lacking a
            // usable result can still be named in a duplicate message.
            mCusIdAndNameMap.put(otherCustomerId, otherCustomerName);
            // Only one stored result of that work record for the same OCR type is read.
            String pastOcrResultJson = DBHelper.getStringByArgs("select TotalResultStr\n" +
                    "from MS315_WorkAIResult\n" +
                    "where IsDelete = 0\n" +
                    "  and WorkRecordID = ?1\n" +
                    "  and AiOcrType = ?2\n" +
                    "limit 1;", new String[]{ms140ID, String.valueOf(mAiOcrArgs.getAiOcrType())});

            if(TextUtils.isEmptyOrOnlyWhiteSpace(pastOcrResultJson))
            {
                LogEx.w(TAG, "不同门店相似图","该店没有识别结果", "cusName=", otherCustomerName, "ms140Id=", ms140ID);
                continue;
            }

            // 从保存的原始识别结果中取出批次ID;保存的是出错的结果时没有内容,跳过该店
            String trueJson;
            XuanWuOcrAiResult currentResult;
            try
            {
                trueJson = new JSONObject(pastOcrResultJson).getJSONObject("resp_data").getJSONObject("outparams").getString("content");
                currentResult = JsonUtils.fromJson(trueJson, XuanWuOcrAiResult.class);
            }
            catch (Exception e)
            {
                LogEx.w(TAG, "不同门店相似图","该店识别结果没有内容", "cusName=", otherCustomerName, "ms140Id=", ms140ID, e);
                continue;
            }

            // A store is sent only when its saved reply parses and carries a non-blank batch ID;
            // each sent entry pairs that batch ID with the store's customer ID.
            if(currentResult == null || currentResult.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(currentResult.Data.getBatchId()))
            {
                LogEx.w(TAG, "不同门店相似图","该店识别结果没有批次ID", "cusName=", otherCustomerName, "ms140Id=", ms140ID,"trueJson.size=",trueJson.length());
                continue;
            }

            JSONObject imageListOldJson = new JSONObject();
            imageListOldJson.put("batchid", currentResult.Data.getBatchId());
            imageListOldJson.put("storecode", otherCustomerId);
            jsonArray.put(imageListOldJson);
        }

        return jsonArray;
    }

    /**
     * Maps customer ID to name for the stores considered for old_imagelist; it is filled by
     * doInBackground_1_requestDataOnline_getImageListOld, read by getCustomerName, and empty when
     * the nearby check did not run.
     */
    private final HashMap<String, String> mCusIdAndNameMap = new HashMap<>();

    /**
     * Receives the reply string from step one, whether it came from the cache or from the network.
     */
    @Override
    protected Boolean doInBackground_2_processResponseData(String responseJson) throws Exception
    {
        long subStartTime = SystemClock.elapsedRealtime();
        JSONObject jsonObject = new JSONObject(responseJson);
        // The reply is an envelope whose resp_data.outparams.content is itself a JSON string; a
        // missing level makes org.json throw a JSONException that ends this step, while content
        // that maps to null is handled in the conversion.
        XuanWuOcrAiResult result = JsonUtils.fromJson(jsonObject.getJSONObject("resp_data").getJSONObject("outparams").getString("content"), XuanWuOcrAiResult.class);
        LogEx.i(TAG,"序列化耗时=", (SystemClock.elapsedRealtime() - subStartTime),
                "总的耗时=", (SystemClock.elapsedRealtime() - mStartTime));

        subStartTime = SystemClock.elapsedRealtime();
        final AI_OCR_Result ocrResult = doInBackground_2_processResponseData_convert2AiOcrResult(responseJson, result);
        LogEx.i(TAG,"统计结果耗时=", (SystemClock.elapsedRealtime() - subStartTime),
                "总的耗时=", (SystemClock.elapsedRealtime() - mStartTime));

        // The database is written on the first processing of a batch, when no end time is stored
        // yet; later runs for the same batch, such as those served from the cache, write again
        // only when no auto-score cache info exists in the database for this visit and type.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrEndTime(mTotalImageListUUID)))
        {
            mState.setOcrEndTime(mTotalImageListUUID,VSfaInnerClock.getCurrentDateTime4DB());
            AI_OCR_DAO.save2db4XuanWuBatchMode(mContext, mAiOcrArgs, mState, mHadTakedPhotos, mTotalImageListUUID, ocrResult);
        }
        else if(AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mAiOcrArgs.getVisitId(),mAiOcrArgs.getAiOcrType()))
        {
            AI_OCR_DAO.save2db4XuanWuBatchMode(mContext, mAiOcrArgs, mState, mHadTakedPhotos, mTotalImageListUUID, ocrResult);
        }
        //最后再记录状态
        mState.setLastTotalAiOcrResult(ocrResult);
        mState.setLastOcrPhotos(mHadTakedPhotos);
        //在UI线程中回调结果
        publishProgress(() -> mListener.onAiOcrSuccess(ocrResult));

        return true;
    }

    @NonNull
    private AI_OCR_Result doInBackground_2_processResponseData_convert2AiOcrResult(String json, XuanWuOcrAiResult result)
    {
        // A missing body or Data gives every photo the same format error instead of throwing, and
        // like a non-200 code below is not kept as the batch's cached response.
        if(result == null || result.Data == null)
        {
            LogEx.w(TAG,"AI接口返回的格式有误!居然出现Null的情况!","json=", json, "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - mStartTime));
            mState.setResultJson(mTotalImageListUUID, null);
            final AI_OCR_Result ocrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
            for (PhotoPanelEntity photo : mHadTakedPhotos)
                ocrResult.addError(photo.getOriginalPath(), "AI接口返回的数据格式有误");
            return ocrResult;
        }

        // Any code other than 200 is treated as a failed recognition for the whole batch, and the
        // service's code and message go into each photo's error.
        if(result.ResultCode != 200)
        {
            LogEx.w(TAG,"无法识别出现异常", result.ResultCode, result.Message, "json=", json, "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - mStartTime));
            mState.setResultJson(mTotalImageListUUID, null);
            final AI_OCR_Result ocrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
            String message = String.format(TextUtils.getString(R.string.z1116), result.ResultCode, result.Message);
            for (PhotoPanelEntity photo : mHadTakedPhotos)
                ocrResult.addError(photo.getOriginalPath(), message);
            return ocrResult;
        }

        updateWaitingDialogMessage("处理识别数据中");
        final AI_OCR_Result ocrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());

        // Boxes are written to the state without commit; only the commit at the end of this method
        // stores them, and the error returns above never reach it.
        doInBackground_2_processResponseData_convert2AiOcrResult_initBox(result.Data);

        // Type 2 counts SKU occurrences: each SKU entry adds its number of locations to the count
        // stored under its code, so two entries with code A holding 3 and 2 locations give "5".
        if(mAiOcrArgs.getAiOcrType() == 2)
        {
            LogEx.d(TAG, "SkuList.size=", (result.Data.getSkuList().size()));
            for (XuanWuOcrAiResult.OcrResult panelItem : result.Data.getSkuList())
            {
                int skuOldValue = Utils.obj2int(ocrResult.getString(panelItem.Code));
                ocrResult.putString(2, panelItem.Code, String.valueOf(skuOldValue + panelItem.Location.size()));
            }
        }
        else
        {
            // Type 20 keeps only whitelisted items, type 7 drops blacklisted ones, and every other
            // type keeps all items because the list stays null.
            List<String> iListOrgBlackNames = null;
            String iOrgMode = null;
            if(mAiOcrArgs.getAiOcrType() == 20)
            {
                iListOrgBlackNames = CM01_LesseeCM.getListOnlyFromMainServer("AI压仓照识别项白名单列表");
                iOrgMode = "白名单";
            }
            else if(mAiOcrArgs.getAiOcrType() == 7)
            {
                iListOrgBlackNames = CM01_LesseeCM.getListOnlyFromMainServer("AI特陈照识别项黑名单列表");
                iOrgMode = "黑名单";
            }

            LogEx.d(TAG, "Statistics.size=", (result.Data.getStatistics().size()));
            char split = MaLiUtils.getMaLiSplitChar();
            for (XuanWuOcrAiResult.OcrResult item : result.Data.getStatistics())
            {
                // 名称形如"键<分隔符>值"时,同一个键的多个值以逗号合并
                String[] splits = TextUtils.fastSplit(split, item.Name);
                // Example with separator <sep>: "K<sep>a" then "K<sep>b" store "a,b" under K, and
                // a repeated "K<sep>a" is not added again; the filter is applied to the key part
                // only.
                if(splits.length == 2)
                {
                    String key = splits[0];
                    if(doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(iOrgMode, iListOrgBlackNames, key)) continue;
                    String value = splits[1];
                    String ocrValue = ocrResult.getString(key);
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(ocrValue)) ocrResult.putString(6, key, value );
                    else
                    {
                        if(!Arrays.asList(ocrValue.split(",")).contains(value)) ocrResult.putString(6, key, ocrValue + "," + value );
                    }
                }
                else
                {
                    // A name that splits into one part or into more than two is kept whole as the
                    // key and takes the item's own Value.
                    if(doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(iOrgMode, iListOrgBlackNames, item.Name)) continue;
                    ocrResult.putString(6, item.Name, item.Value);
                }
            }
        }

        String host = CM01_LesseeCM.getImageServerHost();

        if(!mAiOcrArgs.getIsZhanShouMode())
        {//展收模式下不做重复照片检查
            LogEx.d(TAG, "DuplicateImageList.size=", (result.Data.getDuplicateImageList().size()));
            for (XuanWuOcrAiResult.DuplicateImage duplicateImage : result.Data.getDuplicateImageList())
            {
                // A duplicate from the same store is reported with the 1-based number of the
                // matching photo, e.g. reindex "0" gives 1; a duplicate from another store names
                // that store through getCustomerName; in both cases the error is keyed by the
                // local SD file derived from the URL with the image host removed.
                if (Objects.equals(duplicateImage.storecode, duplicateImage.restorecode))
                    ocrResult.addError(VSfaConfig.getImageSDFile(duplicateImage.imageurl.replace(host, "")).getAbsolutePath(), String.format(TextUtils.getString(R.string.z1088), Utils.obj2int(duplicateImage.reindex) + 1));
                else
                    ocrResult.addError(VSfaConfig.getImageSDFile(duplicateImage.imageurl.replace(host, "")).getAbsolutePath(), String.format(TextUtils.getString(R.string.z1087), getCustomerName(duplicateImage)));
            }
        }

        // Each image flagged as a recapture gets an error on its local file; the counts only feed
        // the log.
        if(AI_OCR_Manager.isEnableAiOcrDetectRecapture4InDoor())
        {
            int fakeCount = 0;
            int normalCount = 0;
            for (XuanWuOcrAiResult.FakeImage fakeResult : result.Data.getFakeResultList())
            {
                if(fakeResult.result)
                {
                    ocrResult.addError(VSfaConfig.getImageSDFile(fakeResult.imageurl.replace(host, "")).getAbsolutePath(), "疑似翻拍照片,请重新拍照!");
                    fakeCount++;
                }
                else normalCount++;
            }
            LogEx.d(TAG, "翻拍检测服务", "疑似数量=",fakeCount,"正常数量=", normalCount);
        }

        mState.commit();
        return ocrResult;
    }

    private void doInBackground_2_processResponseData_convert2AiOcrResult_initBox(final XuanWuOcrAiResult data)
    {
        // UUIDs are collected in photo order so that a reply index can be turned into the photo's
        // UUID.
        List<String> imageUUIDList = new ArrayList<>(mHadTakedPhotos.size());
        for (PhotoPanelEntity photo : mHadTakedPhotos)
        {
            final String imageUUIDStr = AI_OCR_StateManager.getImageUUID(photo);
            imageUUIDList.add(imageUUIDStr);
            // Every photo's boxes are reset first, so a photo with no locations in this reply, or
            // every photo when boxes are switched off below, ends with no boxes rather than boxes
            // from an earlier run.
            mState.setBoxNameAndRectMapByImageUUIDNoCommit(imageUUIDStr, null);
        }

        // 照片序号 -> (识别项名称 -> 框列表)
        Map<Integer, Map<String, List<Rect>>> imageIndexAndBoxMap = new HashMap<>();
        LogEx.d(TAG, "SkuList.size=", (data.getSkuList().size()));
        for (XuanWuOcrAiResult.OcrResult ocrResult : data.getSkuList())
        {
            // Entries without locations have no photo to attach to and are skipped.
            if(ocrResult.Location == null || ocrResult.Location.size() <= 0) continue;
            for (XuanWuOcrAiResult.OcrLocation ocrLocation : ocrResult.Location)
            {
                Map<String, List<Rect>> boxsMap = imageIndexAndBoxMap.get(ocrLocation.Index);
                if(boxsMap == null)
                {
                    boxsMap = new HashMap<>();
                    imageIndexAndBoxMap.put(ocrLocation.Index, boxsMap);
                }
                doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(boxsMap, ocrResult.Name, ocrResult, ocrLocation);
                // Price tags are added once for each location of the item, into the map of that
                // location's photo.
                if(ocrResult.PriceTags != null && !ocrResult.PriceTags.isEmpty())
                {
                    for (final XuanWuOcrAiResult.PriceTag priceTag : ocrResult.PriceTags)
                    {
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(priceTag.price))
                        {
                            LogEx.w(TAG, "返回的价签price为空", ocrResult.Name);
                            continue;
                        }
                        // Price boxes are keyed by price and item name, e.g. price "3.5" for item
                        // X gives "¥3.5:X"; a tag with a blank price gets no box.
                        final String priceStr = "¥" + priceTag.price + ":" + ocrResult.Name;
                        doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addPriceInfo2Map(boxsMap, priceStr, priceTag);
                    }
                }
            }
        }
        LogEx.d(TAG, "SceneList.size=", (data.getSceneList().size()));
        // Scene entries only add their own boxes; price tags are read from SKU entries alone.
        for (XuanWuOcrAiResult.OcrResult panel : data.getSceneList())
        {
            if(panel.Location == null || panel.Location.size() <= 0) continue;
            for (XuanWuOcrAiResult.OcrLocation ocrLocation : panel.Location)
            {
                Map<String, List<Rect>> boxsMap = imageIndexAndBoxMap.get(ocrLocation.Index);
                if(boxsMap == null)
                {
                    boxsMap = new HashMap<>();
                    imageIndexAndBoxMap.put(ocrLocation.Index, boxsMap);
                }
                doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(boxsMap, panel.Name, panel, ocrLocation);
            }
        }
        // The default is true unless either dev build flag is set; when the setting is false, the
        // resets above leave every photo without boxes.
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("XuanWuAiOcrEnableShowBoxs", !BuildConfig.IS_DEV_FOR_JML && !BuildConfig.IS_DEV_FOR_JMLJXS))
        {
            int totalBoxTypeCount = 0;
            for (Map.Entry<Integer, Map<String, List<Rect>>> entry : imageIndexAndBoxMap.entrySet())
            {
                int imageIndex = entry.getKey();
                totalBoxTypeCount += entry.getValue().size();
                // The reply index selects the UUID from the list built above, so each index must
                // lie within the photo list sent in the request.
                mState.setBoxNameAndRectMapByImageUUIDNoCommit(imageUUIDList.get(imageIndex), entry.getValue());
            }
            LogEx.d(TAG, "拿到的识别框框结果", "识别张数=", imageIndexAndBoxMap.size(), "识别项数=", totalBoxTypeCount);
        }
        else LogEx.d(TAG, "拿到的识别框框结果,但是CM01.XuanWuAiOcrEnableShowBoxs控制了不需要显示框图", "识别张数=", imageIndexAndBoxMap.size());
    }

    private void doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addBoxInfo2Map(Map<String, List<Rect>> boxsMap, String name, XuanWuOcrAiResult.OcrResult ocrResult, XuanWuOcrAiResult.OcrLocation ocrLocation)
    {
        List<Rect> boxList = getRectListFromOcrResult(ocrResult);
        List<Rect> oldBoxList = boxsMap.get(name);
        if(oldBoxList == null) oldBoxList = new ArrayList<Rect>();
        // Only the box of this location: boxsMap is the map of the photo that it lies on.
        if(boxList != null) oldBoxList.add(boxList.get(ocrResult.Location.indexOf(ocrLocation)));
        // A list is stored only when it holds at least one box, so a name never maps to an empty
        // list.
        if(oldBoxList.size() > 0) boxsMap.put(name, oldBoxList);
    }

    private void doInBackground_2_processResponseData_convert2AiOcrResult_initBox_addPriceInfo2Map(Map<String, List<Rect>> boxsMap, String priceStr, XuanWuOcrAiResult.PriceTag priceTag)
    {
        List<Rect> oldRectList = boxsMap.get(priceStr);
        if(oldRectList == null) oldRectList = new ArrayList<>();
        // Rect takes left, top, right and bottom, so the width and height are added to the left
        // and top edges.
        oldRectList.add(new Rect(priceTag.Left, priceTag.Top, priceTag.Left + priceTag.Width, priceTag.Top + priceTag.Height));
        boxsMap.put(priceStr, oldRectList);
    }

    /**
     * With no list, nothing is ignored; the whitelist mode ignores keys absent from the list, and
     * any other mode treats the list as a blacklist.
     */
    private boolean doInBackground_2_processResponseData_convert2AiOcrResult_isNeedIgnore(String iOrgMode, List<String> iListOrgBlackNames, String key)
    {
        if(iListOrgBlackNames != null)
        {
            if ("白名单".equals(iOrgMode))
            {//白名单:不在名单内的忽略
                if(!iListOrgBlackNames.contains(key)) return true;
            }
            else
            {//黑名单:在名单内的忽略
                if(iListOrgBlackNames.contains(key)) return true;
            }
        }
        return false;
    }

    private String getCustomerName(XuanWuOcrAiResult.DuplicateImage duplicateImage)
    {
        // Stores from the nearby lookup are named from memory; any other store code falls back to
        // the name of a work record for that customer ID, with a null code passed through
        // valueOfNoNull.
        String customerName = mCusIdAndNameMap.get(duplicateImage.restorecode);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerName))
            return customerName;
        return DBHelper.getStringByArgs("select CustomerName\n" +
                "from MS140_WorkRecord\n" +
                "where CustomerID=?1\n" +
                "limit 1;", new String[]{TextUtils.valueOfNoNull(duplicateImage.restorecode)});
    }

    @Nullable
    private List<Rect> getRectListFromOcrResult(XuanWuOcrAiResult.OcrResult itemResult)
    {
        // Returns null for a missing item or for one without locations; the callers here only pass
        // entries that have locations.
        if(itemResult == null || itemResult.Location == null || itemResult.Location.isEmpty()) return null;
        List<Rect> boxList = new ArrayList<>(itemResult.Location.size());

        for (XuanWuOcrAiResult.OcrLocation location : itemResult.Location)
        {
            // Example: Left 10, Top 20, Width 30 and Height 40 give Rect(10, 20, 40, 60), in the
            // coordinates the service reports.
            boxList.add(new Rect(location.Left, location.Top, location.Left + location.Width, location.Top + location.Height));
        }
        return boxList;
    }
}
