package com.vallalor.utils.receivers;

import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.nativeapi.OAuthServiceAppConfig;
import com.vallalor.utils.constants.ErrorMessageStrings;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A receiver for providers that only accept registered redirect uris: it listens on the first free
 * port among those of the config's desktop redirect uris.
 */
public class FixedPortsAuthenticationCodeReceiver extends AuthenticationCodeReceiver
{
  private static final Logger LOGGER = LoggerFactory.getLogger(FixedPortsAuthenticationCodeReceiver.class);

  private final IOAuthConfig m_oauthConfig;

  public FixedPortsAuthenticationCodeReceiver(String host, String callbackPath, IOAuthConfig oauthConfig)
  {
    // The port is left open here because startServer picks it from the config's redirect uris.
    super(host, -1, callbackPath);
    m_oauthConfig = oauthConfig;
  }

  @Override
  public void startServer() throws IOException
  {
    // Uris are tried in config order, and the first port that binds wins, so the order of the list
    // sets the preference.
    for (String redirectUri : m_oauthConfig.getRedirectUris(OAuthServiceAppConfig.DESKTOP))
    {
      int port = URI.create(redirectUri).getPort();
      // A uri without a port names no fixed port.
      if (port < 0)
      {
        continue;
      }
      try
      {
        startServer(port);
        return;
      }
      catch (IOException e)
      {
        // A busy port is only logged and the next uri is tried. It fails below only when no port
        // binds.
        LOGGER.info("Port " + port + " is not available: " + e.getMessage());
      }
    }
    // This is also reached when no desktop redirect uri carries a port.
    LOGGER.error(ErrorMessageStrings.START_CODE_RECEIVER_ERROR);
    throw new IOException(ErrorMessageStrings.START_CODE_RECEIVER_ERROR);
  }
}
