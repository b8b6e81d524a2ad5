/*
 * Generic reply envelope whose fields are named exactly as the JSON keys, so renaming one breaks
 * parsing; isResultHadError looks only at ResultCode, not at Message.
 */
package net.fentalio.vsfa.v001v.common;

/**
 * A web API reply: {"ResultCode":0,"Message":"OK","Data":...}; a non-zero ResultCode is an error.
 */
public class AsyncBaseEntity<T>
{
    public int ResultCode;
    public String Message;
    public T Data;
    /** The reply's body as received; not part of the JSON. */
    public transient String OriginalResponseString;

    public boolean isResultHadError()
    {
        return ResultCode != 0;
    }
}
