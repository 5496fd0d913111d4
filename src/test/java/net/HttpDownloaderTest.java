package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDownloaderTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private HttpServer server;
   private String base;
   private String agent;
   private final byte[] body = new byte[ 5000 ];

   @Before
   public void start()
   throws IOException
   {
      for( int i = 0; i < body.length; i++ )
         { body[i] = (byte) i; }
      server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
      server.createContext( "/file", exchange ->
      {
         agent = exchange.getRequestHeaders().getFirst( "User-Agent" );
         exchange.sendResponseHeaders( 200, body.length );
         exchange.getResponseBody().write( body );
         exchange.close();
      } );
      server.createContext( "/missing", exchange ->
      {
         exchange.sendResponseHeaders( 404, -1 );
         exchange.close();
      } );
      server.createContext( "/moved", exchange ->
      {
         exchange.getResponseHeaders().add( "Location", "https://localhost/elsewhere" );
         exchange.sendResponseHeaders( 302, -1 );
         exchange.close();
      } );
      server.start();
      base = "http://localhost:" + server.getAddress().getPort();
   }

   @After
   public void stop()
      { server.stop( 0 ); }

   @Test
   public void downloadsWithProgressInKilobytes()
   throws IOException
   {
      int[] kB = { -1 };
      HttpDownloader downloader = new HttpDownloader( base + "/file" )
      {
         @Override
         public void onProgress( int progress )
            { kB[0] = progress; }
      };
      downloader.setUserAgent( "test-agent" );
      downloader.useLongTimeout();
      File file = new File( folder.getRoot(), "file.bin" );
      assertTrue( downloader.download( file ) );
      assertArrayEquals( body, Files.readAllBytes( file.toPath() ) );
      assertEquals( body.length / 1024, kB[0] );
      assertEquals( "test-agent", agent );
   }

   @Test
   public void reportsNotFoundRedirectAndRefusedConnect()
   throws IOException
   {
      File file = new File( folder.getRoot(), "file.bin" );
      HttpDownloader missing = new HttpDownloader( base + "/missing" );
      assertFalse( missing.download( file ) );
      assertEquals( "Response Code: 404 (Not Found)", missing.getError() );

      HttpDownloader moved = new HttpDownloader( base + "/moved" );
      assertFalse( moved.download( file ) );
      assertEquals( "https://localhost/elsewhere", moved.getRedirectLocation() );

      ServerSocket closed = new ServerSocket( 0 );
      closed.close();
      HttpDownloader refused = new HttpDownloader( "http://localhost:" + closed.getLocalPort() + "/" );
      assertFalse( refused.download( file ) );
      assertTrue( refused.getError().startsWith( "http_client: " ) );
   }
}
