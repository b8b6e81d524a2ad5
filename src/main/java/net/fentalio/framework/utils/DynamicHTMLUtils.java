/*
 * Helpers for HTML loaded into a WebView: they build asset URLs for template pages, read a
 * template's text from assets using a file name kept in string resources, and write generated HTML
 * to the external storage root, returning its file URL.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

//动态生成HTML的工具方法
public class DynamicHTMLUtils {

    /**
     * 固定目录：assets
      * @param aTemplateFileName 模板HTML文件名
     * @return 动态HTML文件路径，用于WebView加载。如：file:///android_asset/{aTemplateFileName}
     */
    public static final String getTemplateFilePath(String aTemplateFileName){
        return String.format("file:///android_asset/%s", aTemplateFileName);
    }

    /**
     *
     * @param aTemplateFileStringResId 模板HTML文件名(在String资源文件中的定义KEY)
     * @param aFragment 用于获取Context的Fragment
     * @return 模板HTML文本内容
     */
    public static final String getTemplateHTML(@StringRes int aTemplateFileStringResId, Fragment aFragment){
        // The fragment must be attached, since getActivity returns null otherwise and the Context
        // overload then fails reading the string resource.
        return getTemplateHTML(aTemplateFileStringResId,  aFragment.getActivity());
    }
    /**
     *
     * @param aTemplateFileStringResId 模板HTML文件名(在String资源文件中的定义KEY)
     * @param aContext 用于读取String资源的Context
     * @return 模板HTML文本内容
     */
    @Nullable
    public static final String getTemplateHTML(@StringRes int aTemplateFileStringResId, Context aContext){
        // The string resource holds an asset file name, not the HTML itself; that asset is then
        // read as UTF-8.
        String lTemplateFileName = aContext.getString(aTemplateFileStringResId);
        return ResourceUtils.readAssetFileAsString(lTemplateFileName, "UTF-8");
    }

    /**
     * HTML文本保存成文件，保存到SD卡
     *
     * @param aHtmlRuntimeString HTML文本内容
     * @param context 调用方Activity
     * @param aTmpLocalFileName 保存的文件名(不含扩展名)
     * @return 存到SD卡上的HTML文件路径,用于WebView加载。如：file:///mnt/sdcard/{aTmpLocalFileName}.html;写入失败时为null
     */
    public static final String saveRuntimeHTML(String aHtmlRuntimeString, Activity context, String aTmpLocalFileName) {
        // The name gets ".html" and is placed directly in the external storage root; an existing
        // file of that name is overwritten.
        File file = new File(String.format("%s/%s.html", Environment.getExternalStorageDirectory().getPath(), aTmpLocalFileName));
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            stream.write(aHtmlRuntimeString.getBytes());
        } catch (Exception e) {
            // A write failure gives no URL: the file is missing, stale or partial.
            e.printStackTrace();
            return null;
        } finally {
            QuietlyCloseUtils.close(stream);
        }

        URL url = null;
        try {
            url = file.toURI().toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        return url.toString();
    }

}
