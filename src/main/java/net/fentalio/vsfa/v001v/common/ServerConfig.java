/*
 * Builds URLs of server web pages from the signed-in account that VSfaConfig keeps: the API
 * address supplies the host, and the account's domain and person IDs become URL-encoded query
 * parameters.
 */
package net.fentalio.vsfa.v001v.common;

import android.net.Uri;

/**
 * Where the server's web pages are: the host of the signed-in account's ApiUrl.
 */
public class ServerConfig
{
    /**
     * The page at path on that host, given the account's domain and person (and ext, if any) as
     * query parameters, so callers may append "&amp;name=value".
     */
    public static String getWebServiceUrl(String path, String ext)
    {
        LoginEntity lLogin = VSfaConfig.getLastLoginEntity();
        Uri lApiUrl = Uri.parse(lLogin.getApiUrl());
        // Only the scheme and authority (host and port) of ApiUrl are kept and its own path and
        // query are dropped, so path is appended as given and should start with "/".
        return lApiUrl.getScheme() + "://" + lApiUrl.getEncodedAuthority() + path
                + "?DomainID=" + Uri.encode(lLogin.getDomainID()) + "&PersonID=" + Uri.encode(lLogin.getPersonID())
                + (ext == null ? "" : "&ext=" + Uri.encode(ext));
    }
}
