/*
 * Names of OAuth capabilities. The value of each constant is the same as its field name, so the
 * text can be used as a key wherever a capability is looked up by name.
 */
package com.vallalor.utils.constants;

/**
 * OAuth capabilities
 * The OAUTH_CAP constants are here for easy reference within the code.
 */
public class Capabilities {
	
	/* OAuth capabilities names. */
	public static String OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN = "OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN";
	/**
	 * These fields are static but not final, so code can reassign them. Any reassignment is seen
	 * by every user of the class.
	 */
	public static String OAUTH_CAP_REQUIRE_PKCE= "OAUTH_CAP_REQUIRE_PKCE";
	public static String OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD= "OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD";
	public static String OAUTH_CAP_SUPPORTS_STATE= "OAUTH_CAP_SUPPORTS_STATE";
	public static String OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL= "OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL";
	public static String OAUTH_CAP_GET_USERNAME_USES_POST_REQUEST= "OAUTH_CAP_GET_USERNAME_USES_POST_REQUEST";
	public static String OAUTH_CAP_REQUIRES_VERIFY_STATE= "OAUTH_CAP_REQUIRES_VERIFY_STATE";
	public static String OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM= "OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM";
	public static String OAUTH_CAP_REQUIRES_ACCESS_TYPE= "OAUTH_CAP_REQUIRES_ACCESS_TYPE";
	public static String OAUTH_CAP_REQUIRES_PROMPT_CONSENT= "OAUTH_CAP_REQUIRES_PROMPT_CONSENT";
	public static String OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT= "OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT";
	/**
	 * Each value spells out its capability in full, for example
	 * OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS.
	 */
	public static String OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS= "OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS";
	public static String OAUTH_CAP_SUPPORTS_GET_USERINFO_FROM_ID_TOKEN= "OAUTH_CAP_SUPPORTS_GET_USERINFO_FROM_ID_TOKEN";
}
