/*
 * True only for a non-blank path naming an existing file or directory.
 */
package net.fentalio.framework.utils;

import java.io.File;

public class FileUtils
{
    public static boolean exists(String path)
    {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(path) && new File(path).exists();
    }
}
