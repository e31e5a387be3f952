package com.vallalor.utils;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.vallalor.utils.constants.CoreConstants;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Opens the system browser on an OAuth authorization page.
 */
public class LoadBrowserHelper
{

  private static final Logger LOGGER = LoggerFactory.getLogger(LoadBrowserHelper.class);
  
  /**
   * Builds the authorization URL and sends it to the browser.
   * 
   * @param authorizationUrl the authorization URL that needs to be sent to the browser.
   * @throws IOException  Error will happen potentially here if the command is not able to be started.
   */
  public static void loadAuthBrowserPage(AuthorizationCodeRequestUrl authorizationUrl) throws IOException
  {
    String browseString = authorizationUrl.build();
    
    loadAuthBrowserPage(browseString);
  }
  
  /**
   * Sends the URL to the browser using the launch method of the current operating system.
   * 
   * @param uri the URL that needs to be sent to the browser.
   * @throws IOException  Error will happen potentially here if the command is not able to be started.
   */
  public static void loadAuthBrowserPage(String uri) throws IOException
  {
    String system = System.getProperty(CoreConstants.OS_NAME);
    // Throws NullPointerException if os.name is unset.
    if (system.startsWith(CoreConstants.VALUE_MAC))
    {
      /* Use the fork launch mechanism for the spawned process on macOS. */ 
      System.setProperty(CoreConstants.PROCESS_LAUNCH_MECHANISM, CoreConstants.VALUE_FORK);
      LOGGER.debug("Detected Operating system is Mac. Launching using open command.");
      browseMac(uri);
    }
    else if (system.startsWith("Win"))
    {
      browseWindows(uri);
    }
    else // assume linux
    {
      browseLinux(uri);
    }
  }
  
  public static void browseLinux(String browseString) throws IOException
  {
    LOGGER.info("Sending browser to: " + browseString);
    // The URL is passed as one argument with no shell, so characters such as & in the query string
    // are not interpreted.
    ProcessBuilder pb = new ProcessBuilder("xdg-open", browseString);
    // The process is not waited on; an error exit from xdg-open is not seen here.
    pb.start(); 
  }
  
  public static void browseMac(String browseString) throws IOException
  {
    LOGGER.info("Sending browser to: " + browseString);
    ProcessBuilder pb = new ProcessBuilder("open", browseString);
    pb.start();
  }

  public static void browseWindows(String browseString) throws IOException
  {
    LOGGER.debug("Is desktop supported? " + Desktop.isDesktopSupported());
    if (Desktop.isDesktopSupported())
    {
      Desktop desktop = Desktop.getDesktop();
      if (desktop.isSupported(Desktop.Action.BROWSE))
      {
        LOGGER.info("Browsing is available.");
        try
        {
          LOGGER.info("Sending browser to: " + browseString);
          // URI.create throws IllegalArgumentException on a malformed URL, which this catch does
          // not handle.
          desktop.browse(URI.create(browseString));
        }
        catch (IOException ex)
        {
          LOGGER.error("Desktop functionality is not supported, " + "trying to use explorer command.",ex);
          ProcessBuilder pb = new ProcessBuilder("explorer", browseString);
          pb.start();
        }
      }
      else
      {
        // No fallback here: nothing is launched and no exception is thrown, so the caller cannot
        // tell.
        LOGGER.info("Browser is not available");
      }
    }
    else
    {
      LOGGER.error("Desktop functionality is not supported, trying to use explorer command.");
      ProcessBuilder pb = new ProcessBuilder("explorer", browseString);
      pb.start();
    }
  }
}
