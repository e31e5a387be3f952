package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.utils.constants.OAuthConstants;

/**
 * What the token requests of both grants are built from: the token endpoint, the redirect uri,
 * the authorization code or refresh token, and the way the client authenticates.
 */
public abstract class TokenRequestBuilder
{
  protected final HttpTransport m_transport;
  protected final JsonFactory m_jsonFactory;
  protected final GenericUrl m_tokenUrl;
  protected final String m_redirectUri;

  // The authorization code or the refresh token, depending on the grant.
  protected final String m_grantValue;

  /**
   * Null until a setter runs. The two setters overwrite each other, so the last call decides
   * whether the secret goes in the header or the form body.
   */
  private HttpExecuteInterceptor m_clientAuthentication;

  protected TokenRequestBuilder(HttpTransport transport,
                                JsonFactory jsonFactory,
                                GenericUrl tokenUrl,
                                String redirectUri,
                                String grantValue)
  {
    m_transport = transport;
    m_jsonFactory = jsonFactory;
    m_tokenUrl = tokenUrl;
    m_redirectUri = redirectUri;
    // None of the arguments is checked here. A null grant value is passed on unchanged.
    m_grantValue = grantValue;
  }

  /**
   * Send the client id and secret in an HTTP Basic Authorization header.
   */
  public void setBasicAuthentication(String clientId, String clientSecret)
  {
    m_clientAuthentication = new BasicAuthentication(clientId, clientSecret);
  }

  /**
   * Send the client id and secret as client_id and client_secret in the form body.
   */
  public void setClientSecretsInRequest(String clientId, String clientSecret)
  {
    m_clientAuthentication = new ClientParametersAuthentication(clientId, clientSecret);
  }

  /**
   * Implementations pass their request through addCommonParameters before returning it.
   */
  public abstract TokenRequest build();

  /**
   * Adds what both grants send: the client authentication and, when there is one, the redirect uri.
   */
  protected <T extends TokenRequest> T addCommonParameters(T request)
  {
    request.setClientAuthentication(m_clientAuthentication);
    // Only null leaves redirect_uri out; an empty string is still sent.
    if (m_redirectUri != null)
    {
      request.set(OAuthConstants.HTTP_REQUEST_REDIRECT_URI, m_redirectUri);
    }
    return request;
  }
}
