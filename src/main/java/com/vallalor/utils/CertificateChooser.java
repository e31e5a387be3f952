/*
 * Only chooseClientAlias has logic of its own: it goes through the requested key types in order
 * and, for each, the aliases the wrapped manager lists, dating each leaf certificate. The other
 * five methods pass straight to the wrapped manager, so the chain and private key later fetched
 * for the chosen alias come from it too.
 */
package com.vallalor.utils;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a key manager so that the client certificate offered is the first one that is valid now,
 * skipping expired and not yet valid ones. Every other call goes to the wrapped manager.
 */
public class CertificateChooser implements X509KeyManager
{
  private static final Logger LOGGER = LoggerFactory.getLogger(CertificateChooser.class);

  private final X509KeyManager m_keyManager;

  public CertificateChooser(X509KeyManager keyManager)
  {
    m_keyManager = keyManager;
  }

  @Override
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
  {
    // Key types are tried in the caller's order, so an earlier type with any currently valid
    // certificate wins over later types.
    for (String keyType : keyTypes)
    {
      String[] aliases = m_keyManager.getClientAliases(keyType, issuers);
      if (aliases == null)
      {
        continue;
      }
      for (String alias : aliases)
      {
        X509Certificate[] chain = m_keyManager.getCertificateChain(alias);
        // An alias with no chain has no certificate to date, so it is passed over.
        if (chain == null || chain.length == 0)
        {
          continue;
        }
        try
        {
          // Only the leaf, chain[0], is checked against the current time; issuer certificates
          // further up the chain are not dated here.
          chain[0].checkValidity();
          LOGGER.info("Chose client certificate alias: " + alias);
          return alias;
        }
        catch (GeneralSecurityException e)
        {
          LOGGER.info("Skipping client certificate alias " + alias + ": " + e.getMessage());
        }
      }
    }
    LOGGER.info("No valid client certificate found.");
    // Returning null chooses no alias, so no client certificate is offered.
    return null;
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return m_keyManager.getClientAliases(keyType, issuers);
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    return m_keyManager.getServerAliases(keyType, issuers);
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    return m_keyManager.chooseServerAlias(keyType, issuers, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias)
  {
    return m_keyManager.getCertificateChain(alias);
  }

  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    return m_keyManager.getPrivateKey(alias);
  }
}
