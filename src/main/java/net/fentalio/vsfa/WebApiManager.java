/*
 * Holds a fixed list of action names and tells whether a given action is one of them.
 */
package net.fentalio.vsfa;

import java.util.Arrays;
import java.util.List;

/**
 * The web API's actions. In dual server mode the actions of the Vsfa list go to the second server
 * (ApiUrl2, DomainID2); the rest go to the main one.
 */
public class WebApiManager
{
    private static final List<String> VSFA_API_ACTION_NAME_LIST = Arrays.asList(
            "App.JinDui.GetFeeQrCodeUrl",
            "App.JinDui.SendFeeTemplateMessage");

    public static boolean isTheApiActionNameInTheVsfaList(String actionName)
    {
        // Matches the whole name exactly and case-sensitively; null gives false.
        return VSFA_API_ACTION_NAME_LIST.contains(actionName);
    }
}
