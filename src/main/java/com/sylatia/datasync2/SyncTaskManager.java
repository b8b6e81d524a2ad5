/*
 * Creates, stores and starts data sync tasks through static methods that share one SyncState
 * holding the sync request and configuration. Download tasks are built by createNewTaskEntityInfo,
 * saved with SyncTaskInfoDAO and, in ASync mode, run on a SyncTaskProcessThread.
 * startDownloadModuleData wraps that flow with an optional progress dialog and callbacks on the
 * main thread. Upload rows and image rows are written one by one, or in batches inside a DBHelper
 * transaction. init should supply the request and configuration first, since task creation and
 * processing stop with a toast when either is missing.
 */
package com.sylatia.datasync2;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.entity.SyncTaskInfoDetail;
import com.sylatia.datasync2.entity.UploadImageInfo;

import java.io.FileNotFoundException;
import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * Final with a private constructor and only static members, so it is used only as a static facade.
 */
public final class SyncTaskManager {
    private static final String TAG = "DataSync|SyncTaskManager";
    /**
     * Suffix added to a task id to form its image task id; createUploadImage stores rows under
     * taskID plus this suffix and getTaskStatusOfImage queries with it, so both must use the same
     * suffix.
     */
    public static final String IMAGE_EXTEND = "_IMAGE";
    private static final String ERROR_MESSAGE_OF_NONE_REQUEST = "丢失请求参数配置内容，无法执行!";
    /**
     * Shared state for every method here; init replaces it, and getSyncState creates it lazily
     * when it is still null.
     */
    @SuppressLint("StaticFieldLeak")
    private static SyncState mSyncState;

    private SyncTaskManager() {
    }


    /**
     * 启动下载指定模块数据同步的动画
     *
     * @param context 上下文
     * @param module  待更新的模块
     * @param success 成功的回调
     * @param fail    失败的回调
     */
    public static void startDownloadModuleData(Context context, String module, @Nullable Runnable success, @Nullable Runnable fail) {
        // Same as the full overload with the progress dialog shown.
        startDownloadModuleData(context, module, true, success, fail);
    }

    /**
     * @param context    上下文
     * @param module     待更新的模块
     * @param isShowPool 是否显示同步的进度
     * @param success    成功的回调
     * @param fail       失败的回调
     */
    public static void startDownloadModuleData(Context context, String module, boolean isShowPool, @Nullable Runnable success, @Nullable Runnable fail) {
        // Declared outside the try so the catch block can still dismiss a dialog that was already
        // shown.
        ProgressDialog loadDialog = null;
        try {
            if (isShowPool) {
                loadDialog = new ProgressDialog(context);
                loadDialog.setTitle(null);
                loadDialog.setMessage("数据同步中...");
                loadDialog.setCancelable(true);
                // Cancelling only hides the dialog: no listener is attached, so the task keeps
                // running and the callbacks still fire later.
                loadDialog.setOnCancelListener(null);
                loadDialog.show();
            }
            // Effectively final copy so the anonymous listener and runnable can capture it.
            final ProgressDialog finalLoadDialog = loadDialog;
            // Uses a fresh UUID as the task id and ASync mode, so createDownloadDataTask starts
            // the worker thread and returns null; the return value is ignored.
            SyncTaskManager.createDownloadDataTask(context, RandomUtils.getRrandomUUID(), module, SyncTaskProcessModes.ASync, new IProgressListener() {
                @Override
                public void notifyProcess(String message, int cur, int max, SyncTaskInfo taskInfo) {
                    // Null and in-progress notifications are dropped; any other status goes on to
                    // the posted runnable.
                    if (taskInfo == null) {
                        return;
                    }
                    if (SyncTaskInfo.TASK_STATUS_OF_DOING.equals(taskInfo.getStatus())) {
                        return;
                    }

                    // The listener may be called off the main thread, so toasts, callbacks and
                    // dismissal are posted to the main looper. Any status that is not in progress
                    // dismisses the dialog in finally, even if it matches neither branch below.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskInfo.getStatus())) {
                                    ToastEx.makeTextAndShowLong("数据同步完毕");
                                    // 成功后回调
                                    if (success != null) {
                                        success.run();
                                    }
                                } else if (SyncTaskInfo.TASK_STATUS_OF_DONEFAIL.equals(taskInfo.getStatus())) {
                                    ToastEx.makeTextAndShowLong("数据同步失败，可稍后重试");
                                    if (fail != null) {
                                        fail.run();
                                    }
                                }

                            } catch (Throwable error) {
                                // An exception from a success or fail callback is logged and
                                // toasted here instead of escaping the posted runnable.
                                LogEx.e(TAG, "startDownloadModule", taskInfo.getStatus(), "出现未知异常", error);
                                ToastEx.makeTextAndShowLong("数据同步后回调出现了未知问题" + error.getMessage());
                            } finally {
                                // A failed dismiss is only printed, so it cannot escape the
                                // runnable on the main thread.
                                try {
                                    if (finalLoadDialog != null) {
                                        finalLoadDialog.dismiss();
                                    }
                                } catch (Throwable dismissError) {
                                    dismissError.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception error) {
            // Reached when dialog setup or task creation throws, for example when
            // createDownloadDataTask finds no config or request. The dialog is closed and the fail
            // callback runs at once on the caller's thread.
            try {
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            ToastEx.makeTextAndShowLong("调用数据同步去更新数据时出现了未知问题" + error.getMessage());
            // 失败后回调
            if (fail != null) {
                try {
                    fail.run();
                } catch (Throwable callbackError) {
                    LogEx.e(TAG, "startDownloadModule", "onFailedRunnable.run()出现未知异常", callbackError);
                    ToastEx.makeTextAndShowLong("数据同步失败回调出现了未知问题" + callbackError.getMessage());
                }
            }
        }
    }

    /**
     * Synchronized, and replaces any earlier state with a new SyncState that carries the given
     * request and config. Errors are logged, not thrown, so callers get no signal that it failed.
     */
    public static synchronized void init(Context context, SyncRequest request, DataSyncConfigInfo dataSyncConfigInfo) {
        try {
            mSyncState = new SyncState(context);
            mSyncState.setSyncRequest(request);
            mSyncState.setDataSyncConfigInfo(dataSyncConfigInfo);
            mSyncState.commit();
            LogEx.i(TAG, "初始化数据同步管理者.");
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * 获取同步状态单例信息，如果之前没有获取过，则会创建
     */
    public static SyncState getSyncState() {
        // The lazy creation uses the application instance as context and is not synchronized,
        // unlike init.
        if (mSyncState == null) {
            mSyncState = new SyncState(BaseApplication.getInstance());
        }
        return mSyncState;
    }

    /**
     * 执行所有的同步任务(先上传后下载)
     *
     * @param listener      进度监听器
     * @param isRunDownload 是否包含下载
     * @throws Exception 如果基础配置信息为空时
     */
    public static void processALL(final Context context, @Nullable final IProgressListener listener, boolean isRunDownload) throws Exception {
        LogEx.i(TAG, String.format("执行所有的同步任务(先上传后下载).是否包含下载：%1$s", String.valueOf(isRunDownload)));
        // Only the configuration is checked here; the request is not.
        if (getSyncState().getDataSyncConfigInfo() == null) {
            ToastEx.makeTextAndShowLong(ERROR_MESSAGE_OF_NONE_REQUEST);
            throw new Exception(ERROR_MESSAGE_OF_NONE_REQUEST);
        }
        // The whole sync runs on SyncFullWorkThread, and this method returns as soon as the thread
        // starts.
        SyncFullWorkThread t = new SyncFullWorkThread(context, listener, isRunDownload);
        t.start();
    }

    /**
     * 执行当个已经创建好之后（已经在T_SYNC_TASK_RECORD表中创建了）的同步任务（包括上传或下载）
     * 方法中会自行判断各种环境及判断是否需要重试
     *
     * @param taskEntity 数据同步任务实体类
     * @param isSync     是否立即执行
     * @param listener   进度监听器
     */
    public static void processTask(final Context context, SyncTaskInfo taskEntity, SyncTaskProcessModes isSync, @Nullable IProgressListener listener) {
        try {
            // Both the config and the request must be present, otherwise the task is left
            // untouched. Every exception in this method is logged and swallowed.
            if (getSyncState().getDataSyncConfigInfo() == null || getSyncState().getSyncRequest() == null) {
                ToastEx.makeTextAndShowLong(ERROR_MESSAGE_OF_NONE_REQUEST);
                LogEx.e(TAG, ERROR_MESSAGE_OF_NONE_REQUEST, "processTask", taskEntity.getSyncType(), taskEntity.getModeCoe(), taskEntity.getStatus());
                return;
            }
            final SyncTaskInfo newDownloadTask;
            // A download task that already succeeded, or that has no request content, is not
            // rerun. It is replaced by a new task with a fresh UUID and the current request, and
            // the old record is saved with f_is_delete "1".
            if (SyncTaskInfo.TASK_TYPE_OF_DOWNLOAD_DATA.equals(taskEntity.getSyncType())) {
                if (SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskEntity.getStatus()) || TextUtils.isEmpty(taskEntity.getRequestContent())) {
                    SyncRequest newRequest = SyncRequest.copyNewRequest(getSyncState().getSyncRequest());
                    newDownloadTask = createNewTaskEntityInfo(RandomUtils.getRrandomUUID(), taskEntity.getModeCoe(), SyncTaskInfo.TASK_TYPE_OF_DOWNLOAD_DATA, newRequest);
                    if (newDownloadTask == null) {
                        LogEx.e(TAG, "重新执行成功下载任务时创建下载任务失败", taskEntity.getModeCoe());
                        ToastEx.makeTextAndShowLong("创建下载任务时失败，无法执行!");
                        return;
                    } else {
                        new SyncTaskInfoDAO().saveOrUpdate(newDownloadTask);
                        taskEntity.setf_is_delete("1");//注意，此处并不将其进行物理删除而只是逻辑删除
                        new SyncTaskInfoDAO().saveOrUpdate(taskEntity);
                    }
                } else {
                    newDownloadTask = taskEntity;
                }
            } else {
                // Upload tasks that already succeeded are refused. Otherwise their image rows are
                // loaded by task id and attached to the entity before it runs.
                if (SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskEntity.getStatus())) {
                    ToastEx.makeTextAndShowLong("任务已经处理成功，无需再执行");
                    return;
                }
                UploadImageInfoDAO uhDao = new UploadImageInfoDAO(context);
                List<UploadImageInfo> uhEntityList = uhDao.getUploadImageListByTaskID(taskEntity.getTaskId());
                taskEntity.setUploadImageList(uhEntityList);
                // Null here makes the thread below run taskEntity itself.
                newDownloadTask = null;
            }
            // Only ASync starts a thread. None and any other mode leave the records as saved,
            // including a replacement download task, which then is not run.
            switch (isSync) {
                case ASync:
                    //异步执行这个任务
                    SyncTaskProcessThread t = new SyncTaskProcessThread(context, getSyncState(), newDownloadTask != null ? newDownloadTask : taskEntity, listener);
                    t.start();
                    break;
                case None:
                default:
                    break;
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * 创建并保存一个新的下载模块数据的任务实体
     *
     * @param taskID   任务ID
     * @param module   模块代码
     * @param isSync   执行方式
     * @param listener 进度监听器
     */
    public static SyncTaskInfo createDownloadDataTask(Context context, String taskID, String module, SyncTaskProcessModes isSync, @Nullable IProgressListener listener) throws Exception {
        LogEx.i(TAG, String.format("创建任务ID为%1$s的下载数据[%2$s]的数据同步任务.", taskID, module));
        try {
            // A missing config or request toasts, logs and throws. The catch below logs it and
            // throws a new Exception with no message, so callers never see the original cause.
            if (getSyncState().getDataSyncConfigInfo() == null || getSyncState().getSyncRequest() == null) {
                ToastEx.makeTextAndShowLong(ERROR_MESSAGE_OF_NONE_REQUEST);
                LogEx.e(TAG, ERROR_MESSAGE_OF_NONE_REQUEST, "createDownloadDataTask", taskID, module);
                throw new Exception();
            }
            // The shared request goes through copyNewRequest before createNewTaskEntityInfo sets
            // the task id, types and module on the request it is given.
            SyncRequest requestNew = SyncRequest.copyNewRequest(getSyncState().getSyncRequest());
            SyncTaskInfo taskEntity = createNewTaskEntityInfo(taskID, module, SyncTaskInfo.TASK_TYPE_OF_DOWNLOAD_DATA, requestNew);
            if (taskEntity == null) {
                throw new Exception();
            }
            // The task record is saved before any thread is started for it.
            new SyncTaskInfoDAO().saveOrUpdate(taskEntity);

            // ASync starts the thread, then falls through to return null. None returns the saved
            // entity so the caller can run it later, for example through processTask. Other modes
            // return null without running anything.
            switch (isSync) {
                case ASync:
                    //异步执行这个任务
                    SyncTaskProcessThread t = new SyncTaskProcessThread(context, getSyncState(), taskEntity, listener);
                    t.start();
                    break;
                case None:
                    return taskEntity;
                default:
                    break;
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
            throw new Exception();
        }
        return null;
    }

    /**
     * Builds an unsaved record with status UNDONE, not deleted, and creation and update times in
     * the same format. For every type except image upload it changes the given request: the
     * request id becomes the task id, transform and operation codes are "2" for ALL_SYNC or the
     * type string otherwise, and the module is set. The request is then serialised into the
     * record. Any exception returns null, which callers check.
     */
    public static SyncTaskInfo createNewTaskEntityInfo(String taskID, String module, String type, SyncRequest request) {
        try {
            SyncTaskInfo newEntity = new SyncTaskInfo();
            newEntity.setModeCoe(module);
            newEntity.setTaskId(taskID);
            newEntity.setStatus(SyncTaskInfo.TASK_STATUS_OF_UNDONE);
            newEntity.setCreateTime(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            newEntity.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            newEntity.setSyncType(type);
            newEntity.setf_is_delete("0");
            // Image upload tasks carry no request content.
            if (!SyncTaskInfo.TASK_TYPE_OF_UPLOAD_IMAGE.equals(type)) {
                request.setRequestID(taskID);
                if (SyncTaskInfo.TASK_TYPE_OF_ALL_SYNC.equals(type)) {
                    request.setTransformType("2");
                    request.setOperationCode("2");
                } else {
                    request.setTransformType(type);
                    request.setOperationCode(type);
                }
                request.setModuleCode(module);
                newEntity.setRequestContent(request.objectToString());
            }
            return newEntity;
        } catch (Exception e) {
            LogEx.e(TAG, e);
            return null;
        }
    }

    /**
     * 创建将需要上传的新的数据
     *
     * @param context   context
     * @param taskID    的任务ID
     * @param tableName 表名
     * @param tableID   表的主键值
     */
    @Deprecated
    public static void createUploadData(Context context, String taskID, String tableName, String tableID) {
        // The context is ignored; this forwards to the overload without it.
        createUploadData(taskID, tableName, tableID);
    }

    /**
     * 创建将需要上传的新的数据
     *
     * @param taskID    的任务ID
     * @param tableName 表名
     * @param tableID   表的主键值
     */
    public static void createUploadData(String taskID, String tableName, String tableID) {
        // One detail row ties the task id to a table row's key, with its own UUID as tid. It is
        // saved on its own here, so only the batch overloads wrap inserts in a transaction.
        SyncTaskInfoDetail newDetail = new SyncTaskInfoDetail();
        newDetail.setTid(RandomUtils.getRrandomUUID());
        newDetail.setTable_name(tableName);
        newDetail.setTask_id(taskID);
        newDetail.setTable_id(tableID);
        SyncTaskInfoDetail.SyncTaskInfoDetailDao.getInstance().save(newDetail);
    }

    @Deprecated
    public static <T extends BaseEntity> void createUploadData(Context context, String taskID, String tableName, String tidKeyName, List<T> entityList) {
        // The context is ignored; this forwards to the overload without it.
        createUploadData(taskID, tableName, tidKeyName, entityList);
    }

    /**
     * 批量插入多条上传的数据
     *
     * @param taskID    任务ID
     * @param tableName 表名
     * @param tidList   其ID值的字段列表
     */
    public static void createUploadData(String taskID, String tableName, List<String> tidList) {
        // A null or empty list writes nothing.
        if (tidList == null || tidList.size() == 0) {
            return;
        }
        try {
            // All inserts run inside one DBHelper transaction. A failure is logged and not
            // rethrown, so callers cannot tell whether the rows were written.
            DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, Void>() {
                @Override
                public Void runInTransaction(Void... args) {
                    for (String tableID : tidList) {
                        SyncTaskManager.createUploadData(taskID, tableName, tableID);
                    }
                    return null;
                }
            });
        } catch (Exception error) {
            LogEx.e(TAG, "createUploadData", "批量插入 entityList 出现未知异常", error);
        }
    }

    /**
     * 批量插入多条上传的数据
     *
     * @param taskID      任务ID
     * @param tableName   表名
     * @param tidKeyName  其ID值的字段
     * @param entityList 多个entity实体类
     */
    public static <T extends BaseEntity> void createUploadData(String taskID, String tableName, String tidKeyName, List<T> entityList) {
        // A null or empty list writes nothing.
        if (entityList == null || entityList.size() == 0) {
            return;
        }
        try {
            DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, Void>() {
                @Override
                public Void runInTransaction(Void... args) {
                    for (BaseEntity entity : entityList) {
                        // Each row's key is read from the entity's field named by tidKeyName.
                        SyncTaskManager.createUploadData(taskID, tableName, entity.getValue(tidKeyName));
                    }
                    return null;
                }
            });
        } catch (Exception error) {
            LogEx.e(TAG, "createUploadData", "批量插入 entityList 出现未知异常", error);
        }
    }

    /**
     * 创建将需要上传的图像数据
     *
     * @param taskID   任务ID
     * @param imageUrl 图像的URL值
     */
    public static void createUploadImage(String taskID, String imageUrl) throws Exception {
        // A blank or whitespace-only URL returns without creating a record or raising an error.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(imageUrl)) {
            return;
        }
        // Only the configuration is required here, because it supplies the local storage root.
        if (getSyncState().getDataSyncConfigInfo() == null) {
            ToastEx.makeTextAndShowLong(ERROR_MESSAGE_OF_NONE_REQUEST);
            throw new Exception(ERROR_MESSAGE_OF_NONE_REQUEST);
        }
        // The path is plain string concatenation, so the URL must already fit the root. For
        // example, root "/data/app/" and URL "img/a.jpg" give "/data/app/img/a.jpg".
        String fullPath = getSyncState().getDataSyncConfigInfo().getLocaStorageEnvironmentPath() + imageUrl;
        if (!FileUtils.exists(fullPath)) {
            throw new FileNotFoundException("无法创建该图片的上传任务,因为该图片不存在:" + fullPath);
        }
        UploadImageInfo newEntity = new UploadImageInfo();
        newEntity.setId(RandomUtils.getRrandomUUID());
        newEntity.setIsDelete("0");
        // The row is stored under the image task id, for example "abc" becomes "abc_IMAGE". The
        // photo URL is stored without the storage root.
        newEntity.setTaskID(taskID + IMAGE_EXTEND);
        newEntity.setPhotoUrl(imageUrl);
        UploadImageInfoDAO.getInstance().saveOrUpdate(newEntity);
    }

    /**
     * 批量插入多条需要上传的图像数据
     *
     * @param imageTaskId 任务ID
     * @param imgUrlList  图像的URL值列表
     */
    public static void createUploadImage(String imageTaskId, List<String> imgUrlList) throws FileNotFoundException {
        // A null or empty list writes nothing.
        if (imgUrlList == null || imgUrlList.isEmpty()) {
            return;
        }
        try {
            // All image rows are written in one transaction. A FileNotFoundException for any URL
            // is rethrown to the caller; other exceptions, such as a missing config, are logged
            // and swallowed.
            DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, Void>() {
                @Override
                public Void runInTransaction(Void... args) throws Exception {
                    for (String imgUrl : imgUrlList) {
                        SyncTaskManager.createUploadImage(imageTaskId, imgUrl);
                    }
                    return null;
                }
            });
        } catch (FileNotFoundException error) {
            throw error;
        } catch (Exception error) {
            LogEx.e(TAG, "createUploadImage", "批量插入 imgUrlList 的图片URL出现未知异常", error);
        }
    }

    /**
     * 批量插入多条需要上传的图像数据
     *
     * @param imageTaskId  图片任务ID
     * @param imgUrlKey    其URL值的字段名称
     * @param entityList   的实体列表
     */
    public static <T extends BaseEntity> void createUploadImage(String imageTaskId, String imgUrlKey, List<T> entityList) throws Exception {
        // A null or empty list writes nothing.
        if (entityList == null || entityList.size() == 0) {
            return;
        }
        try {
            // Works like the URL-list batch, except that each URL is read from the entity's field
            // named by imgUrlKey.
            DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, Void>() {
                @Override
                public Void runInTransaction(Void... args) throws Exception {
                    for (BaseEntity entity : entityList) {
                        SyncTaskManager.createUploadImage(imageTaskId, imgUrlKey, entity);
                    }
                    return null;
                }
            });
        } catch (FileNotFoundException error) {
            throw error;
        } catch (Exception error) {
            LogEx.e(TAG, "createUploadImage", "批量插入entityList的图片URL出现未知异常", error);
        }
    }

    /**
     * 批量插入一条需要上传的图像数据
     *
     * @param imageTaskId  图片任务ID
     * @param imgUrlKey    其URL值的字段名称
     * @param entity      实体
     */
    public static <T extends BaseEntity> void createUploadImage(String imageTaskId, String imgUrlKey, T entity) throws Exception {
        // A null entity is skipped. A blank field value is then skipped by createUploadImage.
        if (entity == null) {
            return;
        }
        createUploadImage(imageTaskId, entity.getValue(imgUrlKey));
    }

    public static String getTaskStatus(String taskID) {
        // Returns f_status of the record whose f_id matches the task id, bound to the positional
        // parameter ?1.
        return DBHelper.getStringByArgs("select f_status from t_sync_task_record where f_id=?1", new String[]{taskID});
    }

    public static String getTaskStatusOfImage(String taskID) {
        // Same query as getTaskStatus, but with the image suffix added, so it finds the image task
        // created by createUploadImage.
        return DBHelper.getStringByArgs("select f_status from t_sync_task_record where f_id=?1", new String[]{taskID + IMAGE_EXTEND});
    }
}
