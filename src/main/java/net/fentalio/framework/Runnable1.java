/*
 * A one-argument callback: run receives a single value of type T.
 */
package net.fentalio.framework;

public interface Runnable1<T>
{
    void run(T t);
}
