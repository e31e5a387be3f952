package com.vallalor.nativeapi;

/**
 * The oauth-client values a caller sends: who runs the OAuth flow.
 */
public class OAuthServiceAppConfig {
    /** The desktop app. */
    public static final String DESKTOP = "desktop";
    /** A server with its own registered OAuth client. */
    public static final String SERVER_CUSTOM = "server-custom";

    /**
     * Exact, case-sensitive match; null gives false rather than an exception.
     */
    public static boolean isDesktop(String oauthEntity) {
        return DESKTOP.equals(oauthEntity);
    }

    public static boolean isServerCustom(String oauthEntity) {
        return SERVER_CUSTOM.equals(oauthEntity);
    }
}
