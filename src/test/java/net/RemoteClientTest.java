package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// runs each job against the stand-in server stubs/RemoteServer.java, started on RemoteClient's port
public class RemoteClientTest
{
   @ClassRule
   public static TemporaryFolder folder = new TemporaryFolder();

   private static File home;
   private static Process server;
   private static BufferedReader serverOutput;

   @BeforeClass
   public static void startServer()
   throws IOException
   {
      home = folder.newFolder( "home" );
      ProcessBuilder builder = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java",
         "stubs/RemoteServer.java", home.getPath(), "9668" );
      builder.redirectError( ProcessBuilder.Redirect.INHERIT );
      server = builder.start();
      serverOutput = new BufferedReader( new InputStreamReader( server.getInputStream() ) );
      assertTrue( nextServerLine().startsWith( "listening on" ) );
   }

   @AfterClass
   public static void stopServer()
      { server.destroy(); }

   private static String nextServerLine()
   throws IOException
   {
      String line = serverOutput.readLine();
      assertNotNull( "the stand-in server stopped", line );
      return( line );
   }

   @Test(timeout = 20000)
   public void sendsApp()
   throws IOException
   {
      new RemoteClient( "localhost" ).sendApp( "Notes", "org.example.notes" );
      assertEquals( "app Notes in package org.example.notes", nextServerLine() );
   }

   @Test(timeout = 20000)
   public void getsFileAndRefusesMissingOne()
   throws IOException
   {
      byte[] content = new byte[ 10000 ];
      for( int i = 0; i < content.length; i++ )
         { content[i] = (byte) (i * 7); }
      Files.write( new File( home, "remote.bin" ).toPath(), content );
      File local = new File( folder.getRoot(), "local.bin" );
      assertTrue( new RemoteClient( "localhost" ).getFile( local, "remote.bin" ) );
      assertArrayEquals( content, Files.readAllBytes( local.toPath() ) );

      assertFalse( new RemoteClient( "localhost" ).getFile( local, "missing.bin" ) );
      File nowhere = new File( folder.getRoot(), "no/such/folder.bin" );
      assertFalse( new RemoteClient( "localhost" ).getFile( nowhere, "remote.bin" ) );
   }

   @Test(timeout = 20000)
   public void readsRelativeAndAbsoluteFiles()
   throws IOException
   {
      Files.write( new File( home, "a.txt" ).toPath(), "first\n".getBytes() );
      File quoted = new File( folder.newFolder( "elsewhere" ), "it's.txt" );
      Files.write( quoted.toPath(), "second\n".getBytes() );
      String[] names = { "a.txt", quoted.getPath() };
      assertEquals( "first\nsecond\n", new RemoteClient( "localhost" ).readFiles( names ) );
   }
}
