/*
 * Message texts for errors and logs. Constants that contain %s are meant to be filled with
 * String.format.
 */
package com.vallalor.utils.constants;

public class ErrorMessageStrings
{
  public static final String STOPPING_SERVER_MSG = "Stopping server...";
  public static final String USER_AUTH_FAILED_FORMAT = "User authorization failed (%s)";
  public static final String OPERATION_INTERRUPTED_TIMEOUT = "Operation interrupted, throwing timeout error.";
  public static final String HTTP_INTERNAL_SERVER_ERROR_MSG = "Internal server error.";
  public static final String ELEMENT_NOT_YET_SUPPORTED_FORMAT = "Element: %s not yet implemented.";
  public static final String REQUEST_CANCELLED_MSG = "Request has been cancelled.";
  public static final String MISSING_ATTR_ERROR_FORMAT = "Required attribute: %s is either missing or null.";
  public static final String UNABLE_TO_ACCESS_URL_FORMAT = "Unable to access URL: %s";
  /**
   * Has two %s placeholders, filled in order, for example with a status code and then its message.
   */
  public static final String HTTP_REQUEST_ERROR_RESPONSE_FORMAT = "Http request got error response: %s %s";
  /**
   * Despite the _MSG suffix, this text has one %s placeholder, like the _FORMAT strings.
   */
  public static final String MISSING_PARAMS_MSG = "Missing required parameter: %s, cannot continue to"
      + "execute request. ";
  public static final String START_CODE_RECEIVER_ERROR = "Error starting code receiver on an available port.";
  public static final String NO_OAUTH_CLIENT_ERROR = "OAuth-client cannot be passed in as null or empty.";
  /**
   * Has one %s placeholder, for the class whose redirect URI failed validation.
   */
  public static final String VALIDATE_REDIRECTURI_FAILURE = "Failed to validate the redirect uri for class: %s.";
  /**
   * Has one %s placeholder, for the URL that could not be resolved.
   */
  public static final String RESOLVE_URL_FAILURE = "Cannot resolve the url: %s.";
}
