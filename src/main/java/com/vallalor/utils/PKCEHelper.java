package com.vallalor.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * State and PKCE (RFC 7636) values for the authorization code request.
 */
public class PKCEHelper
{
  /**
   * One shared SecureRandom serves all threads.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * The URL-safe alphabet without padding lets the values go into a query unescaped.
   */
  private static final Base64.Encoder BASE64_URL = Base64.getUrlEncoder().withoutPadding();

  /**
   * @return an unguessable state: 16 random bytes, base64url encoded.
   */
  public static String createState()
  {
    // 16 bytes encode to 22 characters.
    return randomBase64Url(16);
  }

  /**
   * @return a code verifier: 32 random bytes, base64url encoded without padding (43 characters of
   *   the unreserved set).
   */
  public static String createCodeVerifier()
  {
    // 32 bytes encode to 43 characters, within the 43 to 128 a verifier may have.
    return randomBase64Url(32);
  }

  /**
   * @return the S256 code challenge: base64url, without padding, of the SHA-256 of the verifier.
   */
  public static String generateCodeChallenge(String codeVerifier) throws NoSuchAlgorithmException
  {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The verifier is pure ASCII; the 32-byte digest encodes to 43 characters.
    return BASE64_URL.encodeToString(digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));
  }

  private static String randomBase64Url(int numBytes)
  {
    byte[] bytes = new byte[numBytes];
    RANDOM.nextBytes(bytes);
    return BASE64_URL.encodeToString(bytes);
  }
}
