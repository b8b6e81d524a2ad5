/*
 * Holds the server and company settings for the build as one selected DebugInfo entry in a static
 * list. The static initializer checks BuildConfig flags in a fixed order, and the first true flag
 * picks the scheme, host, port and company values. Every set call clears the list before adding,
 * so exactly one entry remains after class loading. Static getters read that entry at index 0, and
 * setSelectedDebugInfo swaps it at run time.
 */
package net.fentalio.vsfa;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class DebugInfo
{
    /**
     * Assigned only by the JMLMP_JXS, JMLMP, JMLJXS and JML branches; it stays null for every
     * other build.
     */
    public static String APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL;
    private static final List<DebugInfo> DebugInfoList = new ArrayList<DebugInfo>();
    static
    {
        // The first true flag wins, so the order matters when several are true. Here IS_DEV_FOR_LH
        // is true, so this branch runs and the rest are skipped.
        if(BuildConfig.IS_DEV_FOR_LH) {
            // The four-argument set passes a null scheme, so this entry uses port 80 and
            // getServerScheme returns null.
            DebugInfo.set("203.0.113.10", 80, "Luhua", "示例营销中台");
        } else if(BuildConfig.IS_DEV_FOR_JMLMP_JXS){
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://res.vendor.example/Android/DownloadQrCode/JMLMP_JXS.png";
            DebugInfo.set("https", "mpjxc.customer-a.example", 443, null, null);
        } else if(BuildConfig.IS_DEV_FOR_JMLMP){
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://res.vendor.example/Android/DownloadQrCode/JMLMP.png";
            DebugInfo.set("https", "mp.customer-a.example", 443, "JMLMP", null);
        } else if(BuildConfig.IS_DEV_FOR_JMLMF)
        {
            DebugInfo.set("customer-mf.vendor.example", 6030);
        }else if(BuildConfig.IS_DEV_FOR_JMLJXS){
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://res.vendor.example/Android/DownloadQrCode/JML_JXS.png";
            DebugInfo.set("https", "ypjxc.customer-a.example", 443, null, null);
        } else if(BuildConfig.IS_DEV_FOR_JML){
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://res.vendor.example/Android/DownloadQrCode/JML.png";
            DebugInfo.set("https", "yp.customer-a.example", 443, "JML", null);
        } else if(BuildConfig.IS_DEV_FOR_JLB){
            // Passes an empty company code, unlike the JMLMP_JXS branch, which passes null; the
            // getter is routed through valueOfNoNull either way.
            DebugInfo.set("https", "tjzw.customer-b.example", 443, "", null);
        }
        else if(BuildConfig.IS_DEV_FOR_Server90)
        {
            DebugInfo.set("www.vendor.example", 90);
        }
        else
        {
            // Fallback path: set(ip, 60) becomes set(ip, 60, "", ""), which gives a null scheme
            // and an empty company code and name.
            DebugInfo.set("www.vendor.example", 60);
        }
    }
    public static String getServerScheme()
    {
        // Unlike the other string getters, this one skips valueOfNoNull, so it returns null for
        // entries built without a scheme.
        return getSelectedDebugInfo().Scheme;
    }
    @NonNull
    public static String getServerIp()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().ServerIp);
    }
    public static int getServerPort()
    {
        return getSelectedDebugInfo().ServerPort;
    }
    @NonNull
    public static String getCompanyName()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().CompanyName);
    }
    @NonNull
    public static String getCompanyCode()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().CompanyCode);
    }
    @NonNull
    public static String getUserName()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().UserName);
    }
    @NonNull
    public static String getUserPsw()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().UserPsw);
    }

    @NonNull
    public static DebugInfo getSelectedDebugInfo() {
        // Depends on the list holding at least one entry. An empty list would make get(0) throw
        // IndexOutOfBoundsException.
        return getDebugInfoList().get(0);
    }
    @SuppressLint("ApplySharedPref")
    public static void setSelectedDebugInfo(DebugInfo debugInfo) {
        // Clearing first keeps the new entry at index 0, where getSelectedDebugInfo reads it.
        getDebugInfoList().clear();
        getDebugInfoList().add(debugInfo);
    }

    public static List<DebugInfo> getDebugInfoList() {
        return DebugInfoList;
    }

    /**
     * Read once when the class loads; it is null when the system property is not set.
     */
    public static String DEBUG_API_SERVER_URL = System.getProperty("vsfa.api.server.url");

    public String Scheme;
    public String ServerIp;
    public int ServerPort;
    public String CompanyCode;
    public String CompanyName;
    public String UserName;
    public String UserPsw;

    /**
     * Appends without clearing, so getSelectedDebugInfo keeps returning whatever entry already
     * sits at index 0.
     */
    private static void add(String scheme, String server_ip,int port,String companyCode,String userName,String userPsw,String companyName)
    {
        DebugInfo debugInfo = new DebugInfo();
        debugInfo.Scheme = scheme;
        debugInfo.ServerIp = server_ip;
        debugInfo.ServerPort = port;
        debugInfo.CompanyCode = companyCode;
        debugInfo.CompanyName = companyName;
        debugInfo.UserName = userName;
        debugInfo.UserPsw = userPsw;
        getDebugInfoList().add(debugInfo);
    }
    static void set(String server_ip,int port,String companyCode,String companyName)
    {
        set(null,server_ip,port,companyCode,companyName);
    }
    /**
     * Sets no user name or password, so those fields stay null and the getters pass them through
     * valueOfNoNull.
     */
    static void set(String scheme,String server_ip,int port,String companyCode,String companyName)
    {
        DebugInfo debugInfo = new DebugInfo();
        debugInfo.Scheme = scheme;
        debugInfo.ServerIp = server_ip;
        debugInfo.ServerPort = port;
        debugInfo.CompanyCode = companyCode;
        debugInfo.CompanyName = companyName;
        getDebugInfoList().clear();
        getDebugInfoList().add(debugInfo);
    }
    private static void set(String server_ip,int port)
    {
        DebugInfo.set(server_ip, port, "", "");
    }

    @NonNull
    @Override
    public String toString() {
        // Converts all public fields of the entry to JSON through JsonUtils.
        return JsonUtils.toJson(this);
    }
}
