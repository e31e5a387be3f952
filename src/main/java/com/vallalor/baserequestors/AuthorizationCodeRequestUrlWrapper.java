package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

/**
 * An authorization code request url together with the PKCE code verifier whose challenge it
 * carries, so both can be handed back to the caller.
 */
public class AuthorizationCodeRequestUrlWrapper
{
  /**
   * Kept as the url object rather than a built string, so getRequestUrlString also shows any
   * parameter set on it after construction.
   */
  private final AuthorizationCodeRequestUrl m_requestUrl;

  // Empty until a verifier is set, since the protobuf response setter refuses null.
  private String m_codeVerifier = "";

  public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl requestUrl)
  {
    m_requestUrl = requestUrl;
  }

  public AuthorizationCodeRequestUrl getRequestUrl()
  {
    return m_requestUrl;
  }

  /**
   * @return the url with its query string, as the browser is sent to it.
   */
  public String getRequestUrlString()
  {
    return m_requestUrl.build();
  }

  public String getCodeVerifier()
  {
    return m_codeVerifier;
  }

  /**
   * Passing null replaces the empty default, which the default exists to avoid.
   */
  public void setCodeVerifier(String codeVerifier)
  {
    m_codeVerifier = codeVerifier;
  }
}
