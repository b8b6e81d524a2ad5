/*
 * Decides whether the device and this app's process look tampered with, then either lets the
 * caller continue or blocks it with a dialog that leads to logout. checkAsync runs all probes in a
 * background task that shows a progress dialog. The probes cover debug flags, root, emulator
 * traces, virtual containers, mock-location apps, foreign paths in this app's ApplicationInfo and
 * /proc/self/maps, Xposed and the signing digest. It then combines the findings with CM01 server
 * switches into a single verdict. The blacklist builders return fresh lists on every call. Only
 * the throttle timestamp and the VirtualApkCheckUtil singleton's package list persist between
 * checks.
 */
package net.fentalio.vsfa.v008v.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lahm.library.EasyProtectorLib;
import com.lahm.library.SecurityCheckUtil;
import com.lahm.library.VirtualApkCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SystemPropertiesProxy;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v005v.push.AppSignatureMd5WhiteList;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

import org.json.JSONObject;

/**
 * All members are static. The only mutable state kept across calls is the throttle timestamp below
 * and the shared package list inside VirtualApkCheckUtil that checkAsync extends on each run.
 */
public class AntiFraudHelper {
    private static final String TAG = "AntiFraud";

    //存储最近一次的检测时间，防止出现频繁检测带来额外的消耗
    private static long mLastCheckAsyncTime = 0;

    /**
     * 异步检测运行环境是否安全,5秒内的重复调用直接放行
     */
    public static void checkAsync(final Activity activity, final Runnable onOK) {
        // onOK must be non-null. It runs directly on the throttled and disabled paths, and is
        // handed to publishProgress when the checks pass or policy lets a failing device continue.
        // When the device is blocked it is never run, and the dialog path ends in a logout call
        // instead.
        long currentTime = SystemClock.elapsedRealtime();
        // Example: the last real check started at 100000 ms and this call comes at 103500 ms. The
        // difference of 3500 is below 5000, so onOK runs at once. The timestamp is not touched
        // here, so the window is always measured from the last check that really ran.
        if (currentTime - mLastCheckAsyncTime < 5000) {
            LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", currentTime - mLastCheckAsyncTime);
            onOK.run();
            return;
        }
        Class<?> cls = activity.getClass();
        // When this main-server switch is on, only LoginActivity gets the full check and every
        // other caller passes straight through. The comparison uses the runtime class name of the
        // activity passed in.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin")
                && !cls.getName().equals(LoginActivity.class.getName())) {
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG, "检测中", cls.getSimpleName());
        // The timestamp is stored before the task starts. A second call that arrives while this
        // check is still running therefore falls inside the 5 s window and passes through without
        // waiting for the result.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309)) {
            // Collects one "name=value|" segment per probe. It is logged together with the elapsed
            // time once the verdict is known, on both the passing and failing paths.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of the last listed package that the loop below finds installed. When it is
            // non-blank, the block dialog asks the user to uninstall that app.
            private String mInstalledVirtualApkName;

            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    //应用进程调试状态
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug) {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }
                    final boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }
                    // Every flag below is a substring test on the labels written by
                    // getSystemBuildPropInfo. Renaming a label there, such as "debuggable=" or
                    // "开发者模式=", silently turns the matching test here into a constant false.
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");
                    boolean isSystemDebuggable = systemBuildPropInfo.contains("debuggable=1");
                    if (isSystemDebuggable) {
                        LogEx.w(TAG, "isDebug2=", true);
                    }
                    // The property value and the setting value are concatenated with no separator.
                    // An empty property plus setting 1 gives "mock.location=1", and property "1"
                    // plus setting 0 gives "mock.location=10"; both contain the tested text.
                    boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if (isMockLocation) {
                        LogEx.w(TAG, "isMockLocation=", true);
                    }
                    boolean isSuDaemon = systemBuildPropInfo.contains("su_daemon=running");
                    if (isSuDaemon) {
                        LogEx.w(TAG, "isSuDaemonRunning=", true);
                    }
                    // "adbd=running" comes from the init service property, while "ADB=1" and
                    // "WIFI_ADB=1" come from the settings lookup. Any one of them sets the flag.
                    boolean isAdbRunning = systemBuildPropInfo.contains("adbd=running") || systemBuildPropInfo.contains("ADB=1") || systemBuildPropInfo.contains("WIFI_ADB=1");
                    if (isAdbRunning) {
                        LogEx.w(TAG, "isAdbRunning=", true);
                    }
                    boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if (isDevMode) {
                        LogEx.w(TAG, "isDevMode=", true);
                    }
                    // The whole record is upper-cased before the search. So "x86" in any field,
                    // including the ABI lists, the fingerprint or the build host, sets this flag.
                    boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isX86) {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    }
                    // The text is matched anywhere in the record, not only in the gsm.sim.state
                    // field that carries SIM states.
                    boolean isNOT_READY = systemBuildPropInfo.contains("NOT_READY");
                    if (isNOT_READY) {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");
                    }
                    // The callback receives each emulator probe's output and folds it to one line
                    // by turning line breaks into spaces, removing spaces around "=" and dropping
                    // the "Test start " prefix. This keeps each probe as a single segment in the
                    // debug record.
                    boolean findEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), line -> mDebugInfo.append("findEmulator=", line.replaceAll("[\r\n]+", " ").replace(" = ", "=").replace("Test start ", ""), "|"));
                    mDebugInfo.append("findEmulatorResult=", findEmulator, "|");
                    if (findEmulator) {
                        LogEx.w(TAG, "findEmulator=", findEmulator);
                    }
                    final VirtualApkCheckUtil virtualApkCheckUtil = VirtualApkCheckUtil.getSingleInstance();
                    // The singleton's list keeps whatever earlier checks added. Three sources are
                    // therefore appended on every run and then rebuilt through a HashSet, so each
                    // package appears once instead of accumulating duplicates. The rebuild loses
                    // the original order, so the loops below visit packages in set order.
                    virtualApkCheckUtil.virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    virtualApkCheckUtil.virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    virtualApkCheckUtil.virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    //合并+去重
                    HashSet<String> distinctPkgs = new HashSet<>(virtualApkCheckUtil.virtualPkgs);
                    virtualApkCheckUtil.virtualPkgs.clear();
                    virtualApkCheckUtil.virtualPkgs.addAll(distinctPkgs);
                    // A non-blank return from checkIsRunningInVirtualApk counts as running inside
                    // a container, and its text is recorded as inVirtualApkType. The second
                    // argument joins a fixed prefix with the current process name.
                    String inVirtualApk = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "LHCheXiaoNoAi" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);   ///判断是否被安装到双开空间。
                    mDebugInfo.append("inVirtualApkType=", inVirtualApk, "|");
                    boolean hadVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApk);
                    if (hadVirtualApk) {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApk);
                    }
                    final PackageManager pm = VSfaApplication.getInstance().getPackageManager();
                    // A blank result means no app-list entry carried the marker and no package
                    // holds ACCESS_MOCK_LOCATION. The stricter keyword and package blacklist test
                    // runs only on a non-blank result. A mock-location app that matches no keyword
                    // sets only the weaker flag, which is gated by a switch that defaults to
                    // false.
                    String fakeLocationAppInfo = checkIsHadFakeLocationAppInstalled(pm);
                    boolean isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fakeLocationAppInfo);
                    boolean isHadFakeLocationAppInstalledAndInBlackList = false;
                    if (isHadFakeLocationAppInstalled) {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", fakeLocationAppInfo);
                        isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackListByAppInfo(fakeLocationAppInfo);
                    }
                    boolean isHadVirtualApkInstall = false;
                    // Each listed package is looked up in turn. An installed one sets
                    // isHadVirtualApkInstall and overwrites mInstalledVirtualApkName, so the last
                    // hit in set order is the one shown in the dialog.
                    for (String virtualApkName : virtualApkCheckUtil.virtualPkgs) {
                        try {
                            PackageInfo packageInfo = null;
                            // getApplicationInfo throws NameNotFoundException for a package that
                            // is not installed. That is the normal miss, swallowed by the first
                            // catch; any other failure is logged and the loop continues.
                            ApplicationInfo applicationInfo = pm.getApplicationInfo(virtualApkName, PackageManager.GET_META_DATA);
                            CharSequence label = applicationInfo.loadLabel(pm);
                            isHadVirtualApkInstall = true;
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", hadVirtualApk, virtualApkName, label);
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|", "黑名单APP=", label, ":", virtualApkName, "|");
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(label);
                            // Only while no mock-location app has been found does this re-read the
                            // installed package's requested permissions. The first
                            // ACCESS_MOCK_LOCATION entry sets the flag and ends the scan, but the
                            // blacklist flag is left as it was.
                            if(!isHadFakeLocationAppInstalled) {//复检该APP是否申请了ACCESS_MOCK_LOCATION权限
                                packageInfo = pm.getPackageInfo(virtualApkName, PackageManager.GET_PERMISSIONS);
                                if (null != packageInfo.requestedPermissions && packageInfo.requestedPermissions.length > 0) {
                                    for (String permission : packageInfo.requestedPermissions) {
                                        if (Manifest.permission.ACCESS_MOCK_LOCATION.equalsIgnoreCase(permission)) {
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Exact package-name test against the built-in and server blacklist.
                            // It is skipped once the flag is already true, so later packages in
                            // the loop don't repeat the work.
                            if (!isHadFakeLocationAppInstalledAndInBlackList) {
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackListByPackageName(virtualApkName, label);
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }
                    // Any non-empty text counts as foreign native libraries in this process,
                    // including the exception text getProcSelfMaps returns when reading or parsing
                    // fails.
                    String checkProcSelfMaps = getProcSelfMaps();
                    final boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(checkProcSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|", "procSelfMaps=", checkProcSelfMaps, "|");
                    if (isHadOtherAppSoInfo) {
                        LogEx.e(TAG, "HadOtherAppSoInfo=", checkProcSelfMaps);
                    }
                    // The result lists ApplicationInfo fields whose paths or names don't point at
                    // this app's own package. It is empty when everything matches or when building
                    // the record fails.
                    String checkOtherApplicationInfo = getOtherApplicationInfo(activity);
                    final boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(checkOtherApplicationInfo);
                    boolean isBlackAppFound = false;
                    String blackAppName = "";
                    // Substring search: a listed package name appearing anywhere in the mismatch
                    // text counts. The first hit in set order is reported.
                    for (String item : virtualApkCheckUtil.virtualPkgs) {
                        if (checkOtherApplicationInfo.contains(item)) {
                            blackAppName = item;
                            isBlackAppFound = true;
                            break;
                        }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|", "IsBlackApp=", isBlackAppFound, "=", blackAppName, "|", "otherApplicationInfo=", checkOtherApplicationInfo, "|");
                    if (isHadOtherAppInfo) {
                        LogEx.e(TAG, "otherApplicationInfo=", checkOtherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }
                    // Covers mismatches that no listed package explains, by looking for a
                    // "/virtual/" path segment anywhere in the collected fields.
                    boolean isHadOtherAppInfoAndIsTheNewBlackApp = !isBlackAppFound && checkOtherApplicationInfo.contains("/virtual/");
                    if (isHadOtherAppInfoAndIsTheNewBlackApp) {
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", checkOtherApplicationInfo, "|");
                    }
                    final boolean IsXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", IsXposedExist, "|");
                    if (IsXposedExist) {
                        LogEx.w(TAG, "isXposedExist=", IsXposedExist);
                    }
                    // The digest of the signing info returned by EasyProtectorLib is compared with
                    // a hard-coded hex value. Any other digest sets the flag, and the flag blocks
                    // unconditionally in the verdict below.
                    final boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched) {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }
                    // isDebug, isSystemDebuggable, isMockLocation, Xposed and a signature mismatch
                    // always fail the check; every other finding counts only if its CM01 switch is
                    // on. The switch is read from the second server first, then the main server,
                    // with the shown default. Example: developer mode on with no switch configured
                    // uses default true, so the check fails. Root with no switch configured uses
                    // default false and is ignored.
                    final boolean isSafe = !(isDebug
                            || isSystemDebuggable
                            || isMockLocation
                            || ((isRoot || isSuDaemon) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false))
                            || (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true))
                            || (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false))
                            || ((findEmulator) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true))
                            || (hadVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false))
                            || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false))
                            || (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true))
                            || (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false))
                            || (isBlackAppFound && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true))
                            || (isHadOtherAppInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true))
                            || (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true))
                            || (isNOT_READY && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false))
                            || (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false))
                            || (isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true))
                            || IsXposedExist
                            || isSignatureNoMatched
                    );
                    //检测完了，提前把这个值更新，给后面的地方使用
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";//谨防各种意想不到
                    // Passing path: the elapsed time and debug record are logged at info level,
                    // onOK is handed to publishProgress, and the task returns false.
                    if (isSafe) {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }
                    LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", mDebugInfo);
                    // Reaching here means at least one finding counted. If both main-server
                    // switches are off, the caller still continues through onOK; NoRunInUnSafeEnv
                    // defaults to BuildConfig.IS_DEV_FOR_JLB. This path returns true, unlike the
                    // passing path.
                    if (!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB)
                            && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")) {
                        publishProgress(onOK);
                        return true;
                    }
                    // isDestroyed exists only from API 17, so older devices rely on isFinishing
                    // alone. A finishing or destroyed activity gets no dialog, and onOK is not
                    // run.
                    if (!activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                        //调试包在测试专用设备上(标记文件存在时)直接放行
                        if (BuildConfig.DEBUG && new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists()) {
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }
                        // The message starts with the localized text for NoRunInUnSafeEnvTips,
                        // with R.string.h1268 as fallback. It then adds the uninstall hint with
                        // the label from the package loop and, in developer mode, the hint to
                        // close developer options.
                        StringBuilder tipBuilder = new StringBuilder();
                        tipBuilder.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                            tipBuilder.append("\n\n").append(TextUtils.getString(R.string.info_need_uninstall)).append(mInstalledVirtualApkName).append("\n");
                        }
                        if (isDevMode) {
                            tipBuilder.append("\n\n").append(TextUtils.getString(R.string.info_need_close_dev_mode)).append("\n");
                        }
                        LogEx.w(TAG, "弹窗提示=", tipBuilder);
                        // Posted on the decor view below and removed by either button. If neither
                        // button removes it within 60000 ms, it logs and calls
                        // WebApiLogout.closeNow on the activity.
                        final Runnable fixNoDialogError = () -> {
                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                            WebApiLogout.closeNow(activity);
                        };
                        // The timeout and the dialog are both set up inside the Runnable handed to
                        // publishProgress. onOK is never delivered on this path.
                        publishProgress(() -> {
                            activity.getWindow().getDecorView().postDelayed(fixNoDialogError, 60000L);//某些流氓APP会针对意向用户直接阻底层模拟对话框创建代码让对话框始终不显示
                            MessageUtils.showDialogSafely(
                                    new AlertDialog.Builder(activity)
                                            .setTitle(TextUtils.getString(R.string.j1027))
                                            .setMessage(tipBuilder)
                                            .setCancelable(false)
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                                    WebApiLogout.closeNow(activity);
                                                }
                                            })
                                            .setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode) : null, isDevMode ? new OnNoRepeatDialogClickListener() {
                                                // This button exists only in developer mode; null
                                                // text and listener leave it off otherwise. It first
                                                // removes the timeout, so the fallback cannot close
                                                // the session while the user is in settings. Then it
                                                // opens developer options and calls
                                                // executGetCancel(activity, true).
                                                @Override
                                                protected void onClickEx(DialogInterface dialog, int which) {
                                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    openDeveloperOptions(activity);
                                                    WebApiLogout.executGetCancel(activity, true);
                                                }
                                            } :null)
                                            .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                                // Same removal of the timeout, then
                                                // executGetCancel(activity, true) without opening
                                                // settings. The dialog cannot be cancelled, so one
                                                // of the buttons or the timeout ends it.
                                                @Override
                                                public void onClickEx(DialogInterface dialog, int which) {
                                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    WebApiLogout.executGetCancel(activity, true);
                                                }
                                            })
                                            .create()
                            );
                        });
                        return true;
                    }
                    // The activity is finishing or destroyed, so the findings are only logged: no
                    // dialog is shown and onOK is not run.
                    LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                    return true;
                } catch (Exception e) {
                    // Any exception thrown by the probes lands here. The method then returns false
                    // without running onOK or showing a dialog.
                    LogEx.e(TAG, e);
                }
                return false;
            }
        }.execute();
    }

    /**
     * 检测是否安装了模拟位置相关的APP(APP列表中标记为模拟定位的和持有ACCESS_MOCK_LOCATION权限的)
     *
     * @return 有则返回相关APP信息,否则返回空串
     */
    @NonNull
    public static String checkIsHadFakeLocationAppInstalled(PackageManager pm) {
        // Both sources write into one builder: app-list lines end with "`", and each permission
        // holder for which getSignatureMd5AndExcludeWhiteList returns true is followed by "^".
        // That method is handed the same builder, so its own text sits before the "^".
        StringBuilder sBuilder = new StringBuilder();
        try {
            //检测APPLIST中模拟定位的app
            for (String appInfo : VSfaPushManager.getAppList().split("\n")) {
                if (appInfo.contains("模拟定位")) {
                    sBuilder.append(appInfo).append("`");
                }
            }
            //获取所有具有ACCESS_MOCK_LOCATION权限的app
            List<PackageInfo> packageInfos;
            // API 33 and later use the PackageInfoFlags overload, and API 28 to 32 request signing
            // certificates. API 18 to 27 request the older signatures flag. Below API 18 the list
            // stays empty, so only the app-list scan counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfos = pm.getPackagesHoldingPermissions(
                        new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES
                                | PackageManager.GET_PERMISSIONS));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfos = pm.getPackagesHoldingPermissions(
                        new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.GET_SIGNING_CERTIFICATES
                                | PackageManager.GET_PERMISSIONS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                packageInfos = pm.getPackagesHoldingPermissions(
                        new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.GET_SIGNATURES
                                | PackageManager.GET_PERMISSIONS);
            } else {
                packageInfos = new ArrayList<>();
            }
            for (PackageInfo packageInfo : packageInfos) {
                if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, packageInfo, sBuilder)) {
                    sBuilder.append("^");
                }
            }
            if (sBuilder.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", sBuilder);
            }
        } catch (Exception e) {
            // A failure part-way through still returns whatever was collected before it, so the
            // caller can see a non-empty result.
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }
        return sBuilder.toString();
    }

    /**
     * 模拟位置APP信息中是否包含黑名单关键字或黑名单包名
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackListByAppInfo(String info) {
        // The info is lower-cased to match the lower-case keywords. The "|模拟定位!" marker is removed
        // first because it contains keywords such as 模拟 and 定位, which would otherwise match every
        // app-list entry.
        info = info.toLowerCase(Locale.ROOT).replace("|模拟定位!" ,"");
        // The keyword list is a fresh list, so appending package names here does not change what
        // later calls receive.
        List<String> blackKeyWordList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackKeyWordList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for (String keyWord : blackKeyWordList) {
            // Blank entries, which can come from the server lists, are skipped. The first keyword
            // or package name found as a substring decides the result.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(keyWord) && info.contains(keyWord)) {
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", info, "命中关键字=", keyWord);
                return true;
            }
        }

        return false;
    }

    /**
     * 包名是否在模拟位置APP包名黑名单中
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackListByPackageName(String packageName, CharSequence label) {
        // Whole-name, case-sensitive match. The list is rebuilt on every call, so each package
        // visited by checkAsync's loop rebuilds it and sees the current server list.
        List<String> blackPackageList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList();
        if (blackPackageList.contains(packageName)) {
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", packageName, label);
            return true;
        }
        return false;
    }

    /**
     * Built-in Chinese and English keywords, followed by main-server additions. A new mutable list
     * is returned each time, so callers may extend it.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> blackKeyWordList = new ArrayList<>();
        blackKeyWordList.add("定位");
        blackKeyWordList.add("位置");
        blackKeyWordList.add("gps");
        blackKeyWordList.add("位移");
        blackKeyWordList.add("fake");
        blackKeyWordList.add("模拟");
        blackKeyWordList.add("mock");
        blackKeyWordList.add("cheat");
        blackKeyWordList.add("影梭");
        blackKeyWordList.add("狡兔");
        blackKeyWordList.add("隐空间");
        blackKeyWordList.add("榴莲开门");
        blackKeyWordList.add("超越助手");
        blackKeyWordList.add("抖商虚拟助手");
        blackKeyWordList.add("飞云");
        blackKeyWordList.add("隐私工具大全");
        blackKeyWordList.add("神行者");
        blackKeyWordList.add("天下游");
        blackKeyWordList.add("天下任我行");
        blackKeyWordList.add("路行助手");
        blackKeyWordList.add("位移魔盒");
        blackKeyWordList.add("出行通");
        blackKeyWordList.add("桃子开门");
        blackKeyWordList.add("瞬间转移");
        blackKeyWordList.add("分身有术");
        blackKeyWordList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return blackKeyWordList;
    }

    /**
     * 模拟位置APP的包名黑名单(CM01下发的加上内置的)
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        // The server list comes first and the built-ins follow. Duplicates between them are kept
        // and only cost repeated comparisons. Nothing is cached, so a changed server list is used
        // on the next call.
        List<String> blackPackageNameList = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        blackPackageNameList.add("com.theappninjas.fakegpsjoystick");
        blackPackageNameList.add("com.sdfsad.a123sdfaaa");
        blackPackageNameList.add("com.droi.adocker.prp.addon.arm64");
        blackPackageNameList.add("com.droi.adocker.pro");
        blackPackageNameList.add("io.xudwoftencentmm");
        blackPackageNameList.add("com.alibaba.dingtalk.focus");
        blackPackageNameList.add("location.changer.fake.gps.spoof.emulator");
        blackPackageNameList.add("ltd.lemeng.mockmap");
        blackPackageNameList.add("top.xuante.moloc");
        blackPackageNameList.add("xyz.xccb.liddhe");
        blackPackageNameList.add("com.zhongxiong.sleeptimer");
        blackPackageNameList.add("com.yuxi.fakergps");
        blackPackageNameList.add("com.yunyou");
        blackPackageNameList.add("com.xmstudio.locationmock");
        blackPackageNameList.add("com.wifi99.android.locationcheater");
        blackPackageNameList.add("com.wzmn.fs");
        blackPackageNameList.add("com.wzmn.fs.addon.arm64");
        blackPackageNameList.add("com.weidukongjian.location");
        blackPackageNameList.add("com.tencen.mobileinside");
        blackPackageNameList.add("com.navovo.mockmap");
        blackPackageNameList.add("com.pdwl.mockgps");
        blackPackageNameList.add("com.pdwl.quickmock");
        blackPackageNameList.add("com.moli.virtuallocation");
        blackPackageNameList.add("com.mh.mocklocation");
        blackPackageNameList.add("com.location.magic");
        blackPackageNameList.add("com.location.xiaoshenqi");
        blackPackageNameList.add("com.location.jiaotv");
        blackPackageNameList.add("com.location.jiaotv.plugin");
        blackPackageNameList.add("com.lexa.fakegps");
        blackPackageNameList.add("com.liufei.vlocation");
        blackPackageNameList.add("com.justmmock.location");
        blackPackageNameList.add("com.huichongzi.locationmocker");
        blackPackageNameList.add("com.zcshou.gogogo");
        blackPackageNameList.add("com.stx.jtmulti");
        blackPackageNameList.add("com.location.jiaotu");
        blackPackageNameList.add("com.location.jiaotu.plugin");
        blackPackageNameList.add("com.qh.privacysec");
        blackPackageNameList.add("com.location.assistant");
        blackPackageNameList.add("com.imuji.vhelper");
        blackPackageNameList.add("com.zb.xapp");
        blackPackageNameList.add("com.weizhi.moni");
        blackPackageNameList.add("com.fy32.location");
        blackPackageNameList.add("com.location.universal");
        blackPackageNameList.add("com.pdwl.jkgpsmock");
        blackPackageNameList.add("com.third.ysgj");
        blackPackageNameList.add("dev.lerist.fakelocation");
        blackPackageNameList.add("com.lerist.fakelocation");
        blackPackageNameList.add("weifan.vvgps");
        blackPackageNameList.add("change.top.location");
        blackPackageNameList.add("cn.cnnint.qudingwei");
        blackPackageNameList.add("com.ahcupf4570.bfu4570pch");
        blackPackageNameList.add("com.bigsing.fakemap");
        blackPackageNameList.add("com.ce.uk312");
        blackPackageNameList.add("com.ce.iu3");
        blackPackageNameList.add("com.changelocation");
        blackPackageNameList.add("com.ck.location");
        blackPackageNameList.add("com.csquanyan.dinweishenqi");
        blackPackageNameList.add("com.dailyke.runwalk");
        blackPackageNameList.add("com.daka.like");
        blackPackageNameList.add("com.dayan.phonelocation");
        blackPackageNameList.add("com.aklala.rwx");
        blackPackageNameList.add("com.deniu.multi");
        blackPackageNameList.add("com.dingwei");
        blackPackageNameList.add("com.dingweixiugai");
        blackPackageNameList.add("com.dingweixiugaiw1");
        blackPackageNameList.add("com.dingweizshou");
        blackPackageNameList.add("com.doubee.location");
        blackPackageNameList.add("com.drawable.flash");
        blackPackageNameList.add("com.droi.adocker.wzmnfs");
        blackPackageNameList.add("com.example.mockgps");
        blackPackageNameList.add("com.felix.mocklocation");
        blackPackageNameList.add("net.anylocation");
        blackPackageNameList.add("com.txy.anywhere");
        blackPackageNameList.add("com.ft.mapp");
        blackPackageNameList.add("com.ft.sp.mapp");
        blackPackageNameList.add("com.hehax.wzxg");
        blackPackageNameList.add("com.hjk66.xndw");
        blackPackageNameList.add("com.hoss.dressing");
        blackPackageNameList.add("com.huan.location");
        blackPackageNameList.add("com.huirw.vlmaster");
        blackPackageNameList.add("com.isocial.fakelocation");
        blackPackageNameList.add("com.jtjsb.mndwsq");
        blackPackageNameList.add("com.jtjsb.virtualdwsq");
        blackPackageNameList.add("com.jtjsb.virtuallocation");
        blackPackageNameList.add("com.jtjsb.xndwsq");
        blackPackageNameList.add("com.jtjsb.xnwzdashi");
        blackPackageNameList.add("com.jufeng.jibub.channel_xunidww_10");
        blackPackageNameList.add("com.just_soft.gps");
        blackPackageNameList.add("com.kollway.android.mocklocation");
        blackPackageNameList.add("com.kuxiong.phonelocation");
        blackPackageNameList.add("com.leaves.zhushou");
        blackPackageNameList.add("com.lexa.fakegpsdonate");
        blackPackageNameList.add("com.lfqy.virtuallocation");
        blackPackageNameList.add("com.litemob.dingweijingling");
        blackPackageNameList.add("com.lkr.fakelocation");
        blackPackageNameList.add("com.location.query");
        blackPackageNameList.add("com.location.virtuallocation");
        blackPackageNameList.add("com.lylm.virtualposition");
        blackPackageNameList.add("com.mengyinyi.cn");
        blackPackageNameList.add("com.mpp.wndw");
        blackPackageNameList.add("com.my.wzdw");
        blackPackageNameList.add("com.myapp.location");
        blackPackageNameList.add("com.nanju.pthrough");
        blackPackageNameList.add("com.nanoha.magicparticles");
        blackPackageNameList.add("com.punch.dinglocation");
        blackPackageNameList.add("com.qqkj66.virtuallocation");
        blackPackageNameList.add("com.rong.xposed.fakelocation");
        blackPackageNameList.add("com.sadjoke.fake");
        blackPackageNameList.add("com.sjzf.location");
        blackPackageNameList.add("com.svm.proteinbox_location");
        blackPackageNameList.add("com.taozhiyu.fake.location");
        blackPackageNameList.add("com.templa.mockloc");
        blackPackageNameList.add("com.through.throughlocation");
        blackPackageNameList.add("com.tiantian.android.jingling.mock.locate.tool");
        blackPackageNameList.add("com.tim.apps.mockgps");
        blackPackageNameList.add("com.tistory.maxxgreen.app.virtuallocation");
        blackPackageNameList.add("com.tuokebao.multigps");
        blackPackageNameList.add("com.tzh.mob");
        blackPackageNameList.add("com.virtual.anylocation");
        blackPackageNameList.add("com.vitual.location");
        blackPackageNameList.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        blackPackageNameList.add("com.wechathelper");
        blackPackageNameList.add("com.wl.chawei_location");
        blackPackageNameList.add("com.wsk.mockgps");
        blackPackageNameList.add("com.wstro.virtuallocation");
        blackPackageNameList.add("com.wx.mockgps");
        blackPackageNameList.add("com.xiaole.virtuallocation");
        blackPackageNameList.add("com.xiaoniu.location");
        blackPackageNameList.add("com.xiaoya.xndw");
        blackPackageNameList.add("com.xunidingwei.newlocation");
        blackPackageNameList.add("com.xxykj.editlocation");
        blackPackageNameList.add("com.xzj.multiapps");
        blackPackageNameList.add("com.yy.xuniweizhi");
        blackPackageNameList.add("com.zczm.daka");
        blackPackageNameList.add("com.zczm.weix");
        blackPackageNameList.add("com.zerowidth.mock");
        blackPackageNameList.add("com.zihu.fakeh");
        blackPackageNameList.add("dkplugin.kfz.tvg");
        blackPackageNameList.add("dkplugin.vkp.svd");
        blackPackageNameList.add("dkplugin.jdk.qlk");
        blackPackageNameList.add("dkplugin.jvx.axc");
        blackPackageNameList.add("dkplugin.ypx.okr");
        blackPackageNameList.add("dkplugin.olx.aug");
        blackPackageNameList.add("duowan.duokaifenshen.luohe");
        blackPackageNameList.add("gentools.fakealllocation");
        blackPackageNameList.add("io.xndwofmmtt");
        blackPackageNameList.add("io.xndwofxndwZS");
        blackPackageNameList.add("io.xudwoftencentmm.addon.arm32");
        blackPackageNameList.add("io.xudwoftencentmn");
        blackPackageNameList.add("name.caiyao.fakegps");
        blackPackageNameList.add("net.anylocation.ultra");
        blackPackageNameList.add("om.wechatanywhere");
        blackPackageNameList.add("plan3x.emptycityplan.mloc");
        blackPackageNameList.add("cn.perfect.clockinl");
        blackPackageNameList.add("com.chongzi.lcvip");
        blackPackageNameList.add("com.lxzs");
        blackPackageNameList.add("com.zui.position.travel");
        return blackPackageNameList;
    }

    /**
     * Returns "key:value|" for every ApplicationInfo path or name field that does not belong to
     * this app's own package prefix, or "" when all match. Any failure, such as the JSON
     * conversion throwing, is logged and also returns "".
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        try {
            StringBuilder sBuilder = new StringBuilder();
            // ApplicationInfo is turned into JSON through JsonUtils so that fields can be read by
            // name. A field missing from that JSON is skipped by has() in the helpers.
            JSONObject jsonObject = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22 only dataDir is compared, against the /data/data/ prefix. Later
            // versions compare dataDir and credentialProtectedDataDir against /data/user/0/, and
            // the regex lets any user number pass.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getOtherApplicationInfo_CheckIt(sBuilder, jsonObject, "/data/data/", null, "dataDir");
            } else {
                getOtherApplicationInfo_CheckIt(sBuilder, jsonObject, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            getOtherApplicationInfo_CheckIt(sBuilder, jsonObject, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            // From API 30 the install paths get their own comparison that allows an extra
            // directory level. Before that, a /mnt/asec/ path is rewritten to /data/app/ before
            // the prefix test.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getOtherApplicationInfo_CheckDataAPP_SDK30(sBuilder, jsonObject, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }else {
                getOtherApplicationInfo_CheckIt(sBuilder, jsonObject, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // With an empty base prefix, processName, taskAffinity and packageName must each start
            // with the package name itself. There is no regex, so any other value is reported.
            getOtherApplicationInfo_CheckIt(sBuilder, jsonObject, "", null, "processName", "taskAffinity", "packageName");
            return sBuilder.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            return "";
        }
    }

    /**
     * A value passes if it starts directly with /data/app/ plus the package prefix and "-", or if
     * its fifth "/"-separated part does. Example: "/data/app/~~r==/pkg-abc/base.apk" splits into
     * "", "data", "app", "~~r==", "pkg-abc", "base.apk", and index 4 is checked. A path with fewer
     * than five parts is reported.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sBuilder, JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            if (jsonObject.has(key)) {
                String value = jsonObject.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, jsonObject.toString());
                }else {
                    if (!value.startsWith("/data/app/" + "com.hisightsoft.haixiaotong.lh-")) {
                        //安装目录可能多一级随机目录,此时第5段才是本APP的目录名
                        String[] appNameArray = value.split("/");
                        if(appNameArray.length < 5 || !appNameArray[4].startsWith("com.hisightsoft.haixiaotong.lh-")) {
                            sBuilder.append(key).append(':').append(value).append('|');
                        }
                    }
                }
            }
        }
    }

    private static void getOtherApplicationInfo_CheckIt(StringBuilder sBuilder, JSONObject jsonObject, @NonNull String basePathPrefix, @Nullable Pattern replaceRegex, String... keys) {
        // The expected prefix is the base path plus the package name, with no separator after it.
        // Example: base "/data/user/0/" accepts "/data/user/0/" followed by the package name.
        String currentAppPathPkgPrefix = TextUtils.valueOfNoNull(basePathPrefix) + "com.hisightsoft.haixiaotong.lh";
        for (String key : keys) {
            if (jsonObject.has(key)) {
                String value = jsonObject.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, jsonObject.toString());
                }else {
                    if (!value.startsWith(currentAppPathPkgPrefix)) {
                        // Example: "/data/user/10/" plus the package name fails the first test.
                        // The regex rewrites it to "/data/user/0/" plus the package name, which
                        // matches, so it is logged as a per-user copy and not reported.
                        if (replaceRegex != null && replaceRegex.matcher(value).replaceFirst(basePathPrefix).startsWith(currentAppPathPkgPrefix)) {
                            LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, value);
                        } else {
                            sBuilder.append(key).append(':').append(value).append('|');
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns one "pkg TAB line" row per mapped .so file under an app-data, user, external-storage
     * or temp path that is not this app's own or WebView's. Returns empty when there are none and
     * the exception text on any failure.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcSelfMaps() {
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));) {
                StringBuilder sBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.endsWith(".so")
                            && (line.contains("/data/app/") || line.contains("/data/data/")
                                || line.contains("/mnt/asec/") || line.contains(" /data/user")
                                || line.contains(" /storage/emulated/") || line.contains(" /sdcard/")
                                || line.contains(" /data/local/tmp")
                        )) {//每行以地址区间开头,路径在空格之后
                        // Fields before the path in a maps line (address range, permissions,
                        // offset, device, inode) contain no "/", so the first "/" starts the path.
                        // "/data/app/" is 10 characters and "/data/data/" is 11, so the index
                        // lands on the package directory. Example:
                        // ".../data/data/com.x/lib/libz.so" yields "com.x".
                        int index = line.indexOf("/") + (line.contains("/data/app/") ? 10 : 11);
                        if (line.contains(" /data/user")) {//多用户目录 /data/user*/用户号/包名
                            // Skips three segments. Example: "/data/user/0/com.x/lib/libz.so"
                            // finds the "/" after "user", steps past "0/" and starts at "com.x".
                            // The same works for "/data/user_de/".
                            index = line.indexOf("/", line.indexOf("/", line.indexOf("/") + 6) + 1) + 1;
                        }
                        // If no "/" follows the index, substring throws. The outer catch then
                        // returns the exception text, which checkAsync counts as a non-empty
                        // finding.
                        int nextSplite = line.indexOf("/", index);
                        String pkgName = line.substring(index, nextSplite);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Example on API 30 and later: "/data/app/~~abc==/com.x-1/lib/libz.so"
                            // first yields "~~abc==". That is replaced by the next segment,
                            // "com.x-1".
                            if(pkgName.startsWith("~~") && pkgName.endsWith("==")) {//随机目录,取下一级目录名
                                pkgName = line.substring(nextSplite + 1, line.indexOf("/", nextSplite + 1));
                            }
                        }
                        if (!pkgName.startsWith("com.hisightsoft.haixiaotong.lh")//过滤掉本APP
                                && !line.contains("libwebviewchromium.so")
                        ) {
                            sBuilder.append(pkgName).append('\t').append(line).append('\n');
                        }
                    }
                }
                return sBuilder.toString();
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Builds a single "|label=value" record covering debug, su daemon, adb, mock location,
     * developer mode, device admins, proxy, CPU and build identity. checkAsync searches it by
     * substring and logs it whole.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        sBuilder.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        sBuilder.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        // requireContext is called outside the try, so a failure there reaches the caller. A
        // failure in the settings or admin lookups is logged instead, and the proxy, CPU and build
        // fields are still appended.
        Context context = ActivityTracker.requireContext();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            sBuilder.append("|mock.location=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append(getSystemBuildPropInfo_getSysSetting(contentResolver, "mock_location"));
            sBuilder.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_enabled"));
            sBuilder.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_wifi_enabled"));
            sBuilder.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "development_settings_enabled"));
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Active admins are appended as short component strings separated by ";". Nothing
            // follows "Admins=" when the list is null or empty.
            List<ComponentName> adminList = devicePolicyManager.getActiveAdmins();
            sBuilder.append("|Admins=");
            if (null != adminList && !adminList.isEmpty()) {
                for (ComponentName admin : adminList) {
                    sBuilder.append(admin.toShortString()).append(';');
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG, "开发者模式", e);
        }
        //检测代理
        sBuilder.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"))
                .append("|arch=").append(SystemPropertiesProxy.get("ro.arch"))
                .append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"))
                .append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"))
                .append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"))
                .append("|CPU_ABI=").append(Build.CPU_ABI)
                .append("|CPU_ABI2=").append(Build.CPU_ABI2)
                .append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"))
                .append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"))
                .append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"))
                .append("|description=").append(SystemPropertiesProxy.get("ro.build.description"))
                .append("|fgp1=").append(Build.FINGERPRINT)
                .append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"))
                .append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"))
                .append("|BOOTLOADER=").append(Build.BOOTLOADER)
                .append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"))
                .append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"))
                .append("|gsm.network.type=").append(SystemPropertiesProxy.get("gsm.network.type"))
                .append("|ID=").append(Build.ID)
                .append("|serialno=").append(SystemPropertiesProxy.get("ro.boot.serialno"))
                .append("|net.hostname=").append(SystemPropertiesProxy.get("net.hostname"))
                .append("|net.bt.name=").append(SystemPropertiesProxy.get("net.bt.name"))
                .append("|DISPLAY=").append(Build.DISPLAY)
                .append("|PRODUCT=").append(Build.PRODUCT)
                .append("|DEVICE=").append(Build.DEVICE)
                .append("|BOARD=").append(Build.BOARD)
                .append("|MANUFACTURER=").append(Build.MANUFACTURER)
                .append("|BRAND=").append(Build.BRAND)
                .append("|MODEL=").append(Build.MODEL)
                .append("|RADIO=").append(Build.RADIO)
                .append("|HARDWARE=").append(Build.HARDWARE)
                .append("|TYPE=").append(Build.TYPE)
                .append("|TAGS=").append(Build.TAGS)
                .append("|USER=").append(Build.USER)
                .append("|HOST=").append(Build.HOST);
        return sBuilder.toString();
    }

    /**
     * Returns 1 when the key equals 1 in Global (API 17 and later) or in Secure, and 0 otherwise.
     * Any other value, a missing key or a SecurityException all give 0. Example: adb_enabled set
     * to 1 only in Secure still returns 1 after the Global lookup falls through.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver contentResolver, String key) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Settings.Global.getInt(contentResolver, key) == 1) {
                return 1;
            }
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {
        }
        try {
            if (Settings.Secure.getInt(contentResolver, key) == 1) {
                return 1;
            }
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {
        }
        return 0;
    }

    /**
     * Tries the developer-options screen first. If no activity handles it, it opens the main
     * settings screen with a toast describing how to enable developer mode. If that also fails, it
     * shows a toast asking the user to do it by hand.
     */
    public static void openDeveloperOptions(Context context) {
        try {
            context.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports one analytics event whose value is "signature|S or U|package|label". S marks an app
     * with FLAG_SYSTEM set, and U any other app. Example: a user-installed holder gives
     * "…|U|<package>|<label>". info.applicationInfo must be non-null, since it is read here
     * without a check.
     */
    public static void reportEventOfFakeLocApp(PackageManager pm, PackageInfo info) {
        Map<String, Object> kvMap = new HashMap<>();
        kvMap.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s",
                VSfaPushManager.getSignatureMd5AndOrg(info),
                (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U",
                info.packageName,
                info.applicationInfo.loadLabel(pm)
        ));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", kvMap);
    }

}
