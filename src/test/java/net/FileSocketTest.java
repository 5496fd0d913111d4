package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSocketTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private ServerSocket server;
   private Recorder socket;
   private Socket peer;

   // keeps the last values FileSocket reports through its progress callbacks
   static class Recorder extends FileSocket
   {
      int total = -1, done = -1;

      @Override
      public void onTotal( int total )
         { this.total = total; }
      @Override
      public void onTransferProgress( int done, int total )
         { this.done = done; }
   }

   @Before
   public void connect()
   throws IOException
   {
      server = new ServerSocket( 0 );
      socket = new Recorder();
      socket.setTimeout( 2000 );
      assertTrue( socket.connectTo( "localhost", server.getLocalPort() ) );
      peer = server.accept();
   }

   @After
   public void close()
   throws IOException
   {
      socket.disconnect();
      peer.close();
      server.close();
   }

   private static byte[] prefix( int length )
   {
      return( ByteBuffer.allocate( 4 ).order( ByteOrder.LITTLE_ENDIAN ).putInt( length ).array() );
   }

   private byte[] readFrame()
   throws IOException
   {
      DataInputStream in = new DataInputStream( peer.getInputStream() );
      byte[] head = new byte[ 4 ];
      in.readFully( head );
      byte[] body = new byte[ ByteBuffer.wrap( head ).order( ByteOrder.LITTLE_ENDIAN ).getInt() ];
      in.readFully( body );
      return( body );
   }

   private void writeFrame( byte[] body )
   throws IOException
   {
      peer.getOutputStream().write( prefix( body.length ) );
      peer.getOutputStream().write( body );
   }

   private File file( String name, byte[] content )
   throws IOException
   {
      File file = folder.newFile( name );
      Files.write( file.toPath(), content );
      return( file );
   }

   private static byte[] bytes( int count, int seed )
   {
      byte[] data = new byte[ count ];
      for( int i = 0; i < count; i++ )
         { data[i] = (byte) (i * 31 + seed); }
      return( data );
   }

   @Test
   public void exchangesFramedStrings()
   throws IOException
   {
      assertTrue( socket.sendString( "hello" ) );
      assertEquals( "hello", new String( readFrame() ) );
      writeFrame( "ok".getBytes() );
      writeFrame( "world".getBytes() );
      assertTrue( socket.receiveOk() );
      assertEquals( "world", socket.receiveString() );
   }

   @Test
   public void reportsRefusedConnectAndOverlongString()
   throws IOException
   {
      ServerSocket closed = new ServerSocket( 0 );
      closed.close();
      FileSocket refused = new FileSocket();
      assertFalse( refused.connectTo( "localhost", closed.getLocalPort() ) );
      assertNotNull( refused.getError() );

      peer.getOutputStream().write( prefix( 1024 * 1024 + 1 ) );
      assertEquals( "", socket.receiveString() );
      assertEquals( "socket: string too long", socket.getError() );
   }

   @Test
   public void receivesStringLongerThanOneRead()
   throws Exception
   {
      byte[] text = new byte[ 900000 ];
      Arrays.fill( text, (byte) 'x' );
      Thread sender = new Thread( () ->
      {
         try
         {
            OutputStream out = peer.getOutputStream();
            out.write( prefix( text.length ) );
            out.write( text, 0, 1000 );
            out.flush();
            Thread.sleep( 200 );
            out.write( text, 1000, text.length - 1000 );
         }
         catch( Exception e )
            { throw new RuntimeException( e ); }
      } );
      sender.start();
      String received = socket.receiveString();
      sender.join();
      assertEquals( text.length, received.length() );
      assertEquals( new String( text ), received );
   }

   @Test
   public void sendsFileWithProgress()
   throws IOException
   {
      byte[] content = bytes( 10000, 1 );
      socket.sendFile( file( "one.bin", content ) );
      assertArrayEquals( content, readFrame() );
      assertEquals( content.length, socket.total );
      assertEquals( content.length, socket.done );
   }

   @Test
   public void sendsFilesAsOneFrame()
   throws IOException
   {
      byte[] first = bytes( 5000, 2 ), second = bytes( 3000, 3 );
      File[] files = { file( "a.bin", first ), file( "b.bin", second ) };
      assertTrue( socket.sendFiles( files, 2 ) );
      byte[] both = Arrays.copyOf( first, first.length + second.length );
      System.arraycopy( second, 0, both, first.length, second.length );
      assertArrayEquals( both, readFrame() );
   }

   @Test
   public void receivesFileWithProgress()
   throws IOException
   {
      byte[] content = bytes( 6000, 4 );
      writeFrame( content );
      File target = new File( folder.getRoot(), "received.bin" );
      socket.receiveFile( target );
      assertArrayEquals( content, Files.readAllBytes( target.toPath() ) );
      assertEquals( content.length, socket.done );
   }

   @Test
   public void reportsFileEndingEarly()
   throws IOException
   {
      peer.getOutputStream().write( prefix( 100 ) );
      peer.getOutputStream().write( new byte[ 10 ] );
      peer.close();
      File target = new File( folder.getRoot(), "short.bin" );
      socket.receiveFile( target );
      assertEquals( "socket: file ended early", socket.getError() );
      // the stream has ended, so not even a length arrives now
      socket.receiveFile( target );
      assertEquals( "socket: no file length", socket.getError() );
   }
}
