package net.fentalio.vsfa;

import java.util.Collections;
import java.util.Set;

/**
 * Which web API actions the second (VSFA) server answers in dual-server mode.
 */
public class WebApiManager
{
    private static final Set<String> VSFA_ACTION_NAMES = Collections.emptySet();

    public static boolean isTheApiActionNameInTheVsfaList(String actionName)
    {
        return VSFA_ACTION_NAMES.contains(actionName);
    }
}
