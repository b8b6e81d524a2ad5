/*
 * Every answer is fixed: limiting is off, getInstance returns a new object for any template id,
 * and both checks report nothing found, so callers always take the no-limit path.
 */
package net.fentalio.vsfa.v104v.work.cpr;

/**
 * Whether a visit's AI photos found noodles (GuaMian) and flour (MianFen); this flavour limits
 * neither.
 */
public class MianFenGuaMianAiOcrManager
{
    public static boolean isEnableLimitGuaMianAndMianFen()
    {
        return false;
    }

    public static MianFenGuaMianAiOcrManager getInstance(String workTemplateId)
    {
        return new MianFenGuaMianAiOcrManager();
    }

    public boolean isHadGuaMian()
    {
        return false;
    }

    public boolean isHadMianFen()
    {
        return false;
    }
}
