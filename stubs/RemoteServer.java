// Stand-in for the remote server that net.RemoteClient talks to; it is not the real server. The
// real one starts apps and runs commands on another machine. This one listens on the loopback
// address only, prints app requests instead of starting apps, serves files from FOLDER and runs
// command lines with sh, HOME set to FOLDER. One command per connection, one connection at a time.
//
// Run: java stubs/RemoteServer.java FOLDER [PORT]     (PORT defaults to 9668)

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class RemoteServer
{
   public static void main( String[] args )
   throws IOException
   {
      File folder = new File( args[0] ).getAbsoluteFile();
      int port = (args.length > 1) ? Integer.parseInt( args[1] ) : 9668;
      ServerSocket server = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
      System.out.println( "listening on " + server.getInetAddress().getHostAddress() + ":" + port );
      while( true )
      {
         try( Socket client = server.accept() )
            { serve( client, folder, port ); }
         catch( IOException e )
            { System.err.println( "connection ended: " + e ); }
      }
   }

   // the handshake, then one command
   private static void serve( Socket client, File folder, int port )
   throws IOException
   {
      DataInputStream in = new DataInputStream( client.getInputStream() );
      OutputStream out = client.getOutputStream();

      send( out, Integer.toString( port ).getBytes() );
      receive( in );
      send( out, "ok".getBytes() );
      String command = receive( in );
      if( command.equals( "app" ) )
      {
         String packageName = receive( in );
         send( out, "ok".getBytes() );
         System.out.println( "app " + receive( in ) + " in package " + packageName );
      }
      else if( command.equals( "get" ) )
      {
         File file = new File( receive( in ) );
         if( !file.isAbsolute() )
            { file = new File( folder, file.getPath() ); }
         if( !file.isFile() )
         {
            send( out, ("no such file: " + file).getBytes() );
            return;
         }
         send( out, "ok".getBytes() );
         receive( in );
         send( out, Files.readAllBytes( file.toPath() ) );
      }
      else
      {
         ProcessBuilder shell = new ProcessBuilder( "sh", "-c", command );
         shell.environment().put( "HOME", folder.getPath() );
         shell.redirectError( ProcessBuilder.Redirect.INHERIT );
         Process process = shell.start();
         send( out, process.getInputStream().readAllBytes() );
      }
   }

   // a frame: the length as 4 bytes, least significant first, then the bytes
   private static void send( OutputStream out, byte[] body )
   throws IOException
   {
      out.write( ByteBuffer.allocate( 4 ).order( ByteOrder.LITTLE_ENDIAN ).putInt( body.length ).array() );
      out.write( body );
      out.flush();
   }

   private static String receive( DataInputStream in )
   throws IOException
   {
      byte[] head = new byte[ 4 ];
      in.readFully( head );
      byte[] body = new byte[ ByteBuffer.wrap( head ).order( ByteOrder.LITTLE_ENDIAN ).getInt() ];
      in.readFully( body );
      return( new String( body ) );
   }
}
