package com.vallalor.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the OAuth attribute maps that are passed around as strings.
 */
public class OAuthAttrsHelper
{
  /**
   * List of attrs that should never be written to logs.
   */
  public static final String[] SECRETATTRS =
      { "ACCESSTOKEN", "id-token", "CLIENTID", "REFRESHTOKEN",
        "CLIENTSECRET" };

  /**
   * Clone the attributes map and replace the secret attributes with generic chars.
   * 
   * @param inTokens sensitive attributes
   * @return de-sensitized attributes
   */
  public static Map<String, String> getSecuritySerializedOAuthAttrs(Map<String, String> inTokens)
  {

    // Null or empty input is returned as is, not copied.
    if (inTokens == null || inTokens.size() == 0)
    {
      return inTokens;
    }
    else
    {
      // Works on a copy so the caller's map keeps the real values.
      Map<String, String> tokens = new HashMap<String, String>(inTokens);
      for (String attr : SECRETATTRS)
      {
        if (tokens.containsKey(attr))
        {
          // Only keys already present are masked; keys are matched by exact case, so for example
          // "accesstoken" would not be masked.
          tokens.put(attr, "********");
        }
      }
      return tokens;
    }
  }
  
  /**
   * Returns exactly the required keys; a key missing from the provided map maps to "", and extra
   * provided keys are dropped.
   */
  public static Map<String, String> filterConnectionAttributes(Map<String, String> providedConnectionAttrs, List<String> requiredAttrsList)
  {
    Map<String, String> filteredConnectionAttrs = new HashMap<String, String>();
    
    for(String requiredAttr : requiredAttrsList)
    {
      // Duplicate required names collapse to one entry.
      filteredConnectionAttrs.put(requiredAttr, providedConnectionAttrs.getOrDefault(requiredAttr, ""));
    }
    
    return filteredConnectionAttrs;
  }

}
