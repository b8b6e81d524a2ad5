package net.fentalio.vsfa.v001v.common;

public class AsyncGetInterface
{
    /**
     * The fields every web API request carries besides its parameters.
     */
    public static class RequestBaseParams
    {
        public String DomainID;
        public String OtherDomainID;
    }
}
