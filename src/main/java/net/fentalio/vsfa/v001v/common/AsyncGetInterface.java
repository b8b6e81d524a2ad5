package net.fentalio.vsfa.v001v.common;

/**
 * The web API's request forms.
 */
public class AsyncGetInterface
{
    /**
     * What every request carries: the signed-in account's domain.
     */
    public static class RequestBaseParams
    {
        public String DomainID = VSfaConfig.getLastLoginEntity().getDomainID();
        public String OtherDomainID;
    }
}
