/*
 * Maps a numeric OCR recognition scene to its API key, threshold and endpoint URL, each read by
 * name from the main server's lessee configuration. Only scenes 2, 6, 7 and 15 to 20 are known,
 * and any other scene throws. The one exception is getApiKey under the dev build flag, which
 * returns before the switch.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 百度OCR各识别场景的API KEY、阈值和URL配置
 */
public class BaiduOcrApiConfig {

    public static String getApiKey(int scene) {
        // The dev check comes before the switch, so in dev builds every scene gets the same
        // literal key, even an unknown one.
        if (BuildConfig.IS_DEV_FOR_JMLMP) {
            return  "YOUR_BAIDU_API_KEY";
        }
        switch (scene)
        {
            case 2: return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiKey4Order");
            case 6: return CM01_LesseeCM.getValueOnlyFromMainServer("BajanWwvSvqDrb9CRL");
            case 7: return CM01_LesseeCM.getValueOnlyFromMainServer("BazncRaaImjKll1UVEALI");
            // Scenes 15 to 20 build the config name from the number; for example, scene 17 reads
            // "BaiduOcrApiKey4_17".
            case 15: case 16: case 17: case 18: case 19: case 20:return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiKey4_"+scene);
            default:
                throw new RuntimeException("未知的识别场景"+scene);
        }
    }

    /**
     * Has no dev branch, and the threshold comes back as the raw config string, so parsing is left
     * to the caller.
     */
    public static String getApiThreshold(int scene) {
        switch (scene)
        {
            case 2: return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiThreshold4Order");
            case 6: return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiThreshold4CPR");
            case 7: return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiThreshold4TECHEN");
            case 15: case 16: case 17: case 18: case 19: case 20:return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiThreshold4_"+scene);
            default:
                throw new RuntimeException("未知的识别场景"+scene);
        }
    }

    public static String getApiUrl(int scene) {
        switch (scene)
        {
            // Under the dev flag only scenes 2, 6 and 7 use fixed endpoints, while scenes 15 to 20
            // still read from the server config.
            case 2: return BuildConfig.IS_DEV_FOR_JMLMP
                    ?  "https://aip.baidubce.com/rpc/2.0/ai_custom_retail/v1/detection/jinmialangzhengxiang"
                    : CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiUrl4Order");
            case 6: return BuildConfig.IS_DEV_FOR_JMLMP
                    ?  "https://aip.baidubce.com/rpc/2.0/ai_custom_retail/v1/detection/jmlmphuojia"
                    : CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiUrl4CPR");
            case 7: return BuildConfig.IS_DEV_FOR_JMLMP
                    ?  "https://aip.baidubce.com/rpc/2.0/ai_custom_retail/v1/detection/changjingmoxingjk"
                    : CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiUrl4TECHEN");
            case 15: case 16: case 17: case 18: case 19: case 20:return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiUrl4_"+scene);
            default:
                throw new RuntimeException("未知的识别场景"+scene);
        }
    }
}
