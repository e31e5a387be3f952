package com.vallalor.galoprequestors;

import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.OAuthConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The config of a login through the proxy. The proxy holds the client, the endpoints and the
 * scopes, so only the token keys it hands back are defined here.
 */
public class GalopOAuthConfig implements IOAuthConfig {

    /**
     * A code login asks the proxy for both tokens and the account details; a refresh asks for the
     * access token alone.
     */
    private static final String[] AUTHORIZATION_CODE_KEYS = {"ACCESSTOKEN", "REFRESHTOKEN", "username", "instanceurl"};
    private static final String[] REFRESH_TOKEN_KEYS = {"ACCESSTOKEN"};

    /**
     * The client, endpoint and scope getters return empty values, since the proxy holds them.
     */
    @Override
    public String getClientID(String oauthEntity) { return ""; }

    @Override
    public String getClientSecret(String oauthEntity) { return ""; }

    @Override
    public String[] getScopes() { return new String[0]; }

    @Override
    public String[] getRedirectUris(String oauthEntity) { return new String[0]; }

    @Override
    public String getAuthUri() { return ""; }

    @Override
    public String getTokenUri() { return ""; }

    @Override
    public String getUserInfoUri() { return ""; }

    @Override
    public String[] getRequiredAuthAttrs() { return new String[0]; }

    @Override
    public String[] getRequiredRefreshAttrs() { return new String[0]; }

    /**
     * A new empty map on every call.
     */
    @Override
    public Map<String, String> getCapabilities() { return new HashMap<>(); }

    /**
     * Always null, so getCapabilityValue reads every capability as false for a proxy login.
     */
    @Override
    public String getCapability(String capability) { return null; }

    /**
     * Returns a fresh copy, so callers may change the set.
     */
    @Override
    public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
        // A null grant type throws NullPointerException from the switch; any other type falls
        // through to an empty set.
        switch (requestType) {
            case AUTHORIZATION_CODE: return new HashSet<>(Arrays.asList(AUTHORIZATION_CODE_KEYS));
            case REFRESH_TOKEN: return new HashSet<>(Arrays.asList(REFRESH_TOKEN_KEYS));
        }

        return new HashSet<>();
    }

    /**
     * The proxy hands the tokens back under the app's own keys.
     */
    @Override
    public String convertTableauKeyToResponseKey(String tableauKey) { return tableauKey; }
}
