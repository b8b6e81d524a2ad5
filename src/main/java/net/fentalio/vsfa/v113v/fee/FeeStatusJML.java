/*
 * Maps fee status codes to display names, preferring names configured in the system key group C088
 * and falling back to built-in labels.
 */
package net.fentalio.vsfa.v113v.fee;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;

public class FeeStatusJML {
    //SCM03
    //C088	费用: 费用状态(Key)

    //01	已提报待审核
    //02	未审核
    //03	不合格
    //04	未生效
    //05	已生效
    //06	已取消
    //07	已终止
    //08	已过期
    public static final String FeeStatus_01_已提报待审核 = "01";
    public static final String FeeStatus_02_未审核   = "02";
    public static final String FeeStatus_03_不合格   = "03";
    public static final String FeeStatus_04_未生效   = "04";
    public static final String FeeStatus_05_已生效   = "05";
    public static final String FeeStatus_06_已取消   = "06";
    public static final String FeeStatus_07_已终止   = "07";
    public static final String FeeStatus_08_已过期   = "08";

    public static String getFeeStatusDisplayName(String FeeStatus) {
        // String.valueOf turns null into "null", so unless the map has that key, a null status
        // ends at the default as "未知null".
        String key = String.valueOf(FeeStatus);
        String displayName = getMap().get(key);
        // A missing or blank configured name falls back to the switch; e.g. "05" gives "已生效" and
        // "09" gives "未知09".
        if(TextUtils.isEmptyOrOnlyWhiteSpace(displayName)) {
            switch (key) {
                case FeeStatus_01_已提报待审核:return "已提报待审核";
                case FeeStatus_02_未审核     :return "未审核";
                case FeeStatus_03_不合格     :return "不合格";
                case FeeStatus_04_未生效     :return "未生效";

                case FeeStatus_05_已生效     :return "已生效";
                case FeeStatus_06_已取消     :return "已取消";
                case FeeStatus_07_已终止     :return "已终止";
                case FeeStatus_08_已过期     :return "已过期";
                default:return "未知"+FeeStatus;
            }
        } else {
            return displayName;
        }
    }

    public static Map<String, String> getMap() {
        // Read again on every call; nothing is cached here.
        return SCM03_SystemKey.getKeyValues("C088");
    }
}
