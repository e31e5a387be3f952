package com.vallalor.interfaces;

import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * One way of running the OAuth flows for a datasource class.
 */
public interface IOAuthRequestor {

    /** Runs the browser login and returns the requested tokens. */
    Map<String, String> getOAuthTokens(Map<String, String> providedConnectionAttrs)
            throws IOException, GeneralSecurityException;

    /**
     * The same requestor must later receive the code, since the PKCE verifier made here is needed
     * again with it.
     */
    AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs)
            throws NoSuchAlgorithmException, IOException;

    /**
     * authCode is the code from the redirect; the verifier sent with it comes from the earlier url
     * call.
     */
    Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs, String authCode)
            throws IOException;

    /**
     * Returns the tokens of the refreshed connection.
     */
    Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException;

    String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException;

    /** Ends the login in progress. */
    void cancelLogin();
}
