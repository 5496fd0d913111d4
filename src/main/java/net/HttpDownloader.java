package net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader
   {
   HttpURLConnection connection;
   String error;
   String redirectLocation;
   int connectTimeout = 10000;
   int readTimeout = 60000;
   String userAgent = "Mozilla/5.0 (Linux; Android 9; SM-A102U) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.136 Mobile Safari/537.36";

   final private int BUFLEN = 2048;
   int responseCode;
   String responseMessage;
   String url;

   public HttpDownloader (String url)
      {
      this.url = url;
      }

   public HttpDownloader (String url, int connectTimeout)
      {
      this.url = url;
      this.connectTimeout = connectTimeout;
      }

   /**
    * Returns false on connection failure, on 301/302/303 (Location is kept for
    * getRedirectLocation) and on any 4xx; other codes, 5xx included, are written to the file. The
    * error text is left from the previous call on success.
    */
   public final boolean download(File file)
   {
      byte[] buffer = new byte[ BUFLEN ];
      int bytesRead;
      boolean success = true;
      boolean rc = true;

      redirectLocation = null;
      try
      {
         URL receiveUrl = new URL(url);
         connection = (HttpURLConnection)
            receiveUrl.openConnection();
         connection.setConnectTimeout(connectTimeout);
         connection.setReadTimeout(readTimeout);
         if (userAgent != null)
            { connection.setRequestProperty("User-Agent", userAgent); }
         connection.setRequestProperty("Connection", "Keep-Alive");
         connection.setRequestProperty("Accept-Language", "de, en-US;q=0.8, en;q=0.7, *;q=0.5");
         connection.setRequestMethod("GET");
         connection.setDoInput(true);
         // This is a static setting and changes redirect following for every HttpURLConnection in
         // the JVM. The 301-303 cases below only appear if the redirect was not followed.
         HttpURLConnection.setFollowRedirects(true);
         connection.connect();
         // Reading the response code sends the request. A 4xx or 5xx does not throw here, so it
         // reaches the switch below.
         responseCode = connection.getResponseCode();
         responseMessage = connection.getResponseMessage();
         connection.getContentLength();
      }
      catch( Exception e )
      {
         rc = false;
         connection = null;
         error = "http_client: " + e.toString();
      }
      if (connection != null)
         {
         rc = true;
         switch (responseCode)
            {
            // The connection is dropped before any body is read, so the target file is never
            // created for a redirect.
            case 301:
            case 302:
            case 303:
               // redirects are reported to the caller instead of being followed here
               rc = false;
               redirectLocation = connection.getHeaderField("Location");
               error = "http_client: redirect";
               if (connection != null)
                  {
                  connection.disconnect();
                  connection = null;
                  }
               break;
            default:
               // Only 4xx is rejected. For 5xx, getInputStream throws IOException, which is
               // reported after the file has already been opened and truncated.
               if ((responseCode >= 400) && (responseCode <= 499))
                  {
                  rc = false;
                  error = "Response Code: " + responseCode;
                  if (responseMessage != null)
                     { error += " (" + responseMessage + ")"; }
                  if (connection != null)
                     {
                     connection.disconnect();
                     connection = null;
                     }
                  }
               break;
            }
         }
      if (!rc)
         { return( false ); }

      // Opening the stream truncates an existing file before any data arrives.
      try (FileOutputStream outputStream = new FileOutputStream(file))
         {
         InputStream inputStream = connection.getInputStream();
         int total = 0;
         while((bytesRead = inputStream.read(buffer, 0, BUFLEN)) != -1) 
            {
            total += bytesRead; 
            outputStream.write(buffer, 0, bytesRead);
            // Progress is counted in whole kilobytes. For example, 3000 bytes received reports 2.
            onProgress( total / 1024 );
            }
         inputStream.close();
         }
      catch( IOException e )
         {
         error = "http_client: " + e.toString();
         success = false;
         }
      if (connection != null)
         {
         connection.disconnect();
         connection = null;
         }
      return success;
      }

   public final String getError()
      { return error; }
   public final String getRedirectLocation()
      { return redirectLocation; }
   public final void setUserAgent( String agent )
      { userAgent = agent; }
   /**
    * Raises the read timeout from 60 s to 300 s. The connect timeout stays as given to the
    * constructor.
    */
   public final void useLongTimeout()
      { readTimeout = 300000; }
   // called with the number of kilobytes received so far
   public void onProgress( int kB )
      { }
   }
// class HttpDownloader
