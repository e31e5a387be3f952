/*
 * Overrides GoogleOAuthConfig for Drive. getClientID and getClientSecret pick one of two fixed
 * client pairs from the caller's oauth-client value, and getScopes asks for read-only Drive access
 * along with profile and email.
 */
package com.vallalor.googlerequestors;

import com.vallalor.nativeapi.OAuthServiceAppConfig;

public class GoogleDriveOAuthConfig extends GoogleOAuthConfig {
  // Client ID/Secret used for desktop OAuth entities.
  private static final String CLIENT_ID_DESKTOP =
      "DESKTOP_CLIENT_ID_PLACEHOLDER";
  private static final String CLIENT_SECRET_DESKTOP = "DESKTOP_CLIENT_SECRET_PLACEHOLDER";

  // Client ID/Secret used for the server-managed Keychain provider.
  private static final String CLIENT_ID_SERVER_MANAGED_KEYCHAIN =
      "SERVER_MANAGED_KEYCHAIN_CLIENT_ID_PLACEHOLDER";
  private static final String CLIENT_SECRET_SERVER_MANAGED_KEYCHAIN = "SERVER_MANAGED_KEYCHAIN_CLIENT_SECRET_PLACEHOLDER";

  private static final String[] SCOPES =
      new String[]{"profile",
          "email",
          "https://www.googleapis.com/auth/drive.readonly"
          };

  @Override
  public String getClientID(String oauthEntity) {
    // Null or empty is rejected before the lookup, so an unset oauth-client fails here instead of
    // quietly getting the server-managed pair.
    if (oauthEntity == null || oauthEntity.isEmpty()) {
      throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
    }

    // Only the exact value "desktop" selects the desktop pair; any other value, "server-custom"
    // included, gets the server-managed keychain pair.
    if (OAuthServiceAppConfig.isDesktop(oauthEntity)) {
      return CLIENT_ID_DESKTOP;
    } else {
      return CLIENT_ID_SERVER_MANAGED_KEYCHAIN; // For server-managed-keychain access.
    }
  }

  @Override
  public String getClientSecret(String oauthEntity) {
    if (oauthEntity == null || oauthEntity.isEmpty()) {
      throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
    }

    // Same test as getClientID, so for a given oauth-client the ID and the secret come from the
    // same pair.
    if (OAuthServiceAppConfig.isDesktop(oauthEntity)) {
      return CLIENT_SECRET_DESKTOP;
    } else {
      return CLIENT_SECRET_SERVER_MANAGED_KEYCHAIN;
    }
  }

  @Override
  public String[] getScopes() {
    // The shared static array itself is returned, not a copy, so callers must treat it as
    // read-only.
    return SCOPES;
  }
}
