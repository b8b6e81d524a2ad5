package net.fentalio.vsfa.v001v.common;

/**
 * The reply envelope of the web API: ResultCode 0 is success, Data the payload.
 */
public class AsyncBaseEntity<T>
{
    public int ResultCode;
    public String Message;
    public T Data;
    /** The reply body as received. */
    public transient String OriginalResponseString;

    public boolean isResultHadError()
    {
        return ResultCode != 0;
    }

    public String getMessage()
    {
        return Message;
    }
}
