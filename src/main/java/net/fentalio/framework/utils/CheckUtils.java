/*
 * Validates phone text against whole-string patterns.
 */
package net.fentalio.framework.utils;

/**
 * Checks of entered text.
 */
public class CheckUtils
{
    /**
     * A mobile number (11 digits starting with 1) or a fixed line (digits, optionally with an area
     * code and a dash, 7 to 12 digits).
     */
    public static boolean isPhoneNumber(String text)
    {
        // matches needs the whole text to fit, so spaces or a leading plus fail; 13800000000,
        // 0101234567 and 010-12345678 pass.
        return text != null && (text.matches("1\\d{10}") || text.matches("(0\\d{2,3}-?)?\\d{7,8}"));
    }
}
