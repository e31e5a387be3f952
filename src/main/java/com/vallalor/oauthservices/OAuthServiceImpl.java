package com.vallalor.oauthservices;

import com.google.common.base.Strings;
import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.googlerequestors.GoogleOAuthConfig;
import com.vallalor.googlerequestors.GoogleRequestor;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each OAuth call on the requestor that serves the datasource class: GoogleRequestor for a
 * GoogleOAuthConfig, BaseOAuthRequestor for any other registered config, and GalopRequestor, which
 * logs in through the proxy, for a class with no config.
 */
public class OAuthServiceImpl {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceImpl.class);

  // The requestor of the InitialAuthorization call in progress, which a cancel is sent to.
  private final AtomicReference<IOAuthRequestor> m_loginInProgress = new AtomicReference<>();

  // One requestor per class for the two-step code flow, so the PKCE verifier kept when the url is
  // built is the one sent with the code.
  private final Map<String, IOAuthRequestor> m_authCodeRequestors = new ConcurrentHashMap<>();

  public Map<String, String> initialAuthorizationImpl(Map<String, String> providedAttrs)
          throws IOException, GeneralSecurityException, TimeoutException {
    // A new requestor on every login, so no state carries over from an earlier one.
    IOAuthRequestor requestor = createRequestor(providedAttrs.get("class"));
    // Set before the login blocks, so a cancel from another thread can reach it; a second login at
    // the same time replaces it, and a cancel then reaches only the newer one.
    m_loginInProgress.set(requestor);
    try {
      return requestor.getOAuthTokens(providedAttrs);
    } catch (IOException e) {
      // The requestors wrap a login nobody finished in an IOException.
      if (e.getCause() instanceof TimeoutException) {
        // Unwrapped so callers can tell an unfinished login from other I/O failures.
        throw (TimeoutException) e.getCause();
      }
      throw e;
    } finally {
      // Cleared only if still this requestor, so a login that ends late does not erase a newer
      // one.
      m_loginInProgress.compareAndSet(requestor, null);
    }
  }

  public void cancelLoginRequest() {
    IOAuthRequestor requestor = m_loginInProgress.get();
    if (requestor == null) {
      // With no login in progress a cancel is an error, not a silent no-op.
      throw new IllegalStateException("No login in progress.");
    }
    requestor.cancelLogin();
  }

  public AuthorizationCodeRequestUrlWrapper generateAuthorizationCodeRequestUrl(Map<String, String> providedAttrs)
          throws NoSuchAlgorithmException, IOException {
    // The url and the code exchange go through the same cached requestor; cached entries are never
    // removed.
    return getAuthCodeRequestor(providedAttrs.get("class")).createAuthorizationCodeRequestUrl(providedAttrs);
  }

  public Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs) throws IOException {
    return getAuthCodeRequestor(providedAttrs.get("class"))
            .getOAuthTokensFromAuthCode(providedAttrs, providedAttrs.get("code"));
  }

  public Map<String, String> refreshToken(Map<String, String> providedAttrs) throws IOException {
    // A fresh requestor per refresh; nothing is shared with the code flow.
    return createRequestor(providedAttrs.get("class")).refreshToken(providedAttrs);
  }

  public String getOAuthUsername(Map<String, String> providedAttrs) throws IOException {
    String dbClass = providedAttrs.get("class");
    return createRequestor(dbClass).getOAuthUsername(providedAttrs, OAuthConfigRegistry.getOAuthConfig(dbClass));
  }

  public List<String> getRequiredAttributesForAuthorizationCode(String dbClass) {
    return Arrays.asList(OAuthConfigRegistry.getOAuthConfig(dbClass).getRequiredAuthAttrs());
  }

  public List<String> getRequiredAttributesForRefreshToken(String dbClass) {
    return Arrays.asList(OAuthConfigRegistry.getOAuthConfig(dbClass).getRequiredRefreshAttrs());
  }

  /**
   * A token is valid when it is non-empty and, where its issue time (ms) is given, that time plus
   * its lifetime (s, 3600 when absent) is still ahead.
   */
  public boolean validateAccessToken(Map<String, String> providedAttrs) {
    // Without a token there is nothing to check.
    if (Strings.isNullOrEmpty(providedAttrs.get("ACCESSTOKEN"))) {
      return false;
    }
    String issueTime = providedAttrs.get("access-token-issue-time");
    // With no issue time the age cannot be judged, so a non-empty token counts as valid.
    if (Strings.isNullOrEmpty(issueTime)) {
      return true;
    }
    String expiresIn = providedAttrs.get("access-token-expires-in");
    if (Strings.isNullOrEmpty(expiresIn)) {
      expiresIn = OAuthConstants.DEFAULT_ACCESS_TOKEN_EXPIRATION;
    }
    LOGGER.info("Access token issued at {} expires in {}s.", issueTime, expiresIn);
    // Issue time is in ms and the lifetime in s: issued at 1,700,000,000,000 with 3600 gives valid
    // until 1,700,003,600,000. A value that is not a number throws NumberFormatException.
    return Long.parseLong(issueTime) + Long.parseLong(expiresIn) * 1000 > System.currentTimeMillis();
  }

  public boolean registerPluginOAuth(String dbClass, String oauthConfig) {
    return OAuthConfigRegistry.registerPluginOAuthConfig(dbClass, oauthConfig);
  }

  public String getCapability(String dbClass, String capability) {
    return OAuthConfigRegistry.getCapability(dbClass, capability);
  }

  private IOAuthRequestor getAuthCodeRequestor(String dbClass) {
    // ConcurrentHashMap takes no null key, so a request without a class throws
    // NullPointerException here.
    return m_authCodeRequestors.computeIfAbsent(dbClass, OAuthServiceImpl::createRequestor);
  }

  private static IOAuthRequestor createRequestor(String dbClass) {
    // Order matters: an unregistered class goes to the proxy, and the Google test comes before the
    // generic requestor because Google configs are registered too.
    if (!OAuthConfigRegistry.hasOAuthConfig(dbClass)) {
      LOGGER.info("No oauth config for " + dbClass + ", logging in through the proxy.");
      return new GalopRequestor();
    }
    if (OAuthConfigRegistry.getOAuthConfig(dbClass) instanceof GoogleOAuthConfig) {
      return new GoogleRequestor();
    }
    return new BaseOAuthRequestor();
  }
}
