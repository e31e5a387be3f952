package com.vallalor.utils.receivers;

import com.vallalor.utils.constants.OAuthConstants;

/**
 * A receiver on localhost and any free port, whose callback path can be changed before it starts.
 */
public class GenericOAuthReceiver extends AuthenticationCodeReceiver
{
  public GenericOAuthReceiver()
  {
    super(OAuthConstants.HTTP_LOCALHOST, -1, OAuthConstants.HTTP_REQUEST_CALLBACK_URI);
  }

  /**
   * The receiver has to get this before it starts, as the class comment requires.
   */
  public void setCallbackPath(String callbackPath)
  {
    m_callbackPath = callbackPath;
  }
}
