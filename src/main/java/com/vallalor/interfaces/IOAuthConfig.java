package com.vallalor.interfaces;

import com.vallalor.utils.constants.OAuthConstants;

import java.util.Map;
import java.util.Set;

/**
 * The OAuth settings of one datasource class: client, endpoints, scopes, capabilities and the
 * mapping of the app's token keys to the provider's response keys.
 */
public interface IOAuthConfig {

    /**
     * oauthEntity is an oauth-client value such as "desktop"; the Google configs throw on null or
     * empty.
     */
    String getClientID(String oauthEntity);

    String getClientSecret(String oauthEntity);

    String[] getScopes();

    String[] getRedirectUris(String oauthEntity);

    String getAuthUri();

    String getTokenUri();

    String getUserInfoUri();

    String[] getRequiredAuthAttrs();

    String[] getRequiredRefreshAttrs();

    Map<String, String> getCapabilities();

    /** The capability's value, or null when the config does not define it. */
    String getCapability(String capability);

    Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType);

    /**
     * Maps one of the app's token keys to the key the provider's response uses.
     */
    String convertTableauKeyToResponseKey(String tableauKey);

    /** An undefined capability reads as false. */
    default boolean getCapabilityValue(String capability) {
        // Boolean.valueOf is true only for "true" in any case; null and every other text give
        // false.
        return Boolean.valueOf(getCapability(capability));
    }

    default boolean isUsingMockServerValues() {
        return false;
    }

    /** The pattern a custom-domain instanceurl must match, or null for no check. */
    default String getInstanceUrlValidationRegex() {
        return null;
    }
}
