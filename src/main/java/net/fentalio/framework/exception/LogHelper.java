/*
 * Finds the deepest exception in a cause chain, so a report can show the failure behind the
 * wrapping ones.
 */
package net.fentalio.framework.exception;

public class LogHelper
{
    /**
     * The innermost cause that is still an Exception.
     */
    public static Exception getCauseException(Exception ex)
    {
        Exception lResult = ex;
        // The walk stops at a cause that is an Error or another non-Exception Throwable, and the
        // self-check ends a chain whose getCause returns itself; RuntimeException wrapping
        // IOException wrapping an Error yields the IOException, and null input yields null.
        while (lResult != null && lResult.getCause() instanceof Exception && lResult.getCause() != lResult) {
            lResult = (Exception) lResult.getCause();
        }
        return lResult;
    }
}
