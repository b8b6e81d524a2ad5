/*
 * Receives progress as a single int value from code doing a long read.
 */
package net.fentalio.framework;

/**
 * Told how far a long-running read has got.
 */
public interface ProgressTickHandler
{
    void setProgressValue(int value);
}
