/*
 * Builds an HTTP transport whose TLS uses the Windows certificate stores instead of the JVM's
 * default ones. getHttpTransport asks getSslContext for a context, and getSslContext returns null
 * when the OS is not Windows or the override is switched off, so the builder keeps its default
 * socket factory. On first use, initializeSecurityManagers loads the key and trust managers into
 * two static arrays. initSslContext then builds a new TLS context from those arrays on every call.
 * Store or context failures are rethrown as unchecked RuntimeExceptions.
 */
package com.vallalor.utils;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.vallalor.utils.constants.CoreConstants;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpsProxyHelper
{
  /**
   * Cached key managers from the Windows-MY store; null until initializeSecurityManagers succeeds.
   */
  private static KeyManager[] s_keyManagers;
  /**
   * Cached trust managers from the WINDOWS-ROOT store; null until initializeSecurityManagers
   * succeeds.
   */
  private static TrustManager[] s_trustManagers;

  private static final Logger LOGGER = LogManager.getLogger(HttpsProxyHelper.class);

  /**
   * Gets the http transport for use when issuing http requests. This is necessary because there can be proxies to the
   * remote endpoints. On Windows the OS key and trust stores are used.
   * 
   * @return The {@link HttpTransport} to use for http requests.
   */
  public static HttpTransport getHttpTransport()
  {
    NetHttpTransport.Builder httpTransportBuilder = new NetHttpTransport.Builder();

    SSLContext sslContext = getSslContext();
    // A null context means keep the builder's default TLS setup rather than failing.
    if (sslContext != null)
    {
      httpTransportBuilder.setSslSocketFactory(sslContext.getSocketFactory());
    }
    return httpTransportBuilder.build();
  }

  public static SSLContext getSslContext()
  {
    // Matches any os.name starting with "Windows", such as "Windows 10" or "Windows Server 2019".
    if (!System.getProperty(CoreConstants.OS_NAME).startsWith(CoreConstants.VALUE_WINDOWS))
    {
      LOGGER.info("Detected we are not running on Windows. Should use the java certs rather than the system keystore. Returning.");
      return null;
    }

    // Boolean.valueOf returns true only for the text "true" in any case, so an unset property
    // leaves the override on.
    if (Boolean.valueOf(System.getProperty("oauthserver.disableJavaKeystoreSSLOverride")))
    {
      LOGGER.info("SSL Context overrides are disabled, proxy use may not work as expected."
          + "There may be errors when issuing HTTP POST requests.");
      return null;
    }
    // If either cache is null, both are rebuilt, so the pair always comes from the same load.
    if (s_keyManagers == null || s_trustManagers == null)
    {
      LOGGER.info("Setting up the keystore values.");
      initializeSecurityManagers();
    }
    LOGGER.info("We have set up the security managers, getting ssl context.");
    // A new SSLContext is built on each call; only the manager arrays are cached.
    return initSslContext();
  }

  private static void initializeSecurityManagers()
  {
    try
    {
      // These store types come from the JDK's Windows crypto provider and read the user's personal
      // certificates and the trusted root authorities.
      KeyStore osKeyStore = KeyStore.getInstance("Windows-MY");
      KeyStore osTrustStore = KeyStore.getInstance("WINDOWS-ROOT");

      // The Windows stores have no file or password, so both arguments are null.
      osKeyStore.load(null, null);
      osTrustStore.load(null, null);

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // A null password is passed because the OS store guards its own keys.
      kmf.init(osKeyStore, null);

      KeyManager[] keyManagers = kmf.getKeyManagers();

      // The factory's array is replaced by one CertificateChooser wrapping the first
      // X509KeyManager found. If there is none, the factory's managers are used unchanged.
      for (KeyManager keyManager : keyManagers)
      {
        if (keyManager instanceof X509KeyManager)
        {
          LOGGER.info("Found a keymanager that is an instance of X509KeyManager, choosing certs now.");
          keyManagers = new KeyManager[] { new CertificateChooser((X509KeyManager) keyManager) };
          break;
        }
      }

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(osTrustStore);
      LOGGER.info("Initialized the TrustManagerFactory to use the os trust manager.");

      // The fields are set only after both factories succeed, so a failure leaves them null and
      // the next call tries again.
      s_keyManagers = keyManagers;
      s_trustManagers = tmf.getTrustManagers();
      
    }
    catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | CertificateException
        | IOException e)
    {
      LOGGER.error("Exception thrown while populating SSL certificate from windows.");
      throw new RuntimeException(e);
    }
  }

  private static SSLContext initSslContext()
  {
    try
    {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null SecureRandom makes the context use its default source of randomness.
      sslContext.init(s_keyManagers, s_trustManagers, null);
      return sslContext;
    }
    catch (NoSuchAlgorithmException | KeyManagementException e)
    {
      LOGGER.error("Exception thrown when initializing ssl context: " + e.getMessage());
      throw new RuntimeException(e);
    }
  }
}
