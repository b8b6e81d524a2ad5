/*
 * Makes random IDs as the string form of a version-4 UUID: 36 characters with hyphens.
 */
package net.fentalio.framework.utils;

import java.util.UUID;

public class RandomUtils
{
    /**
     * A new random ID, as the tables' TIDs are written.
     */
    public static String getRrandomUUID()
    {
        return UUID.randomUUID().toString();
    }
}
