package net;

import java.io.File;

public class RemoteClient extends FileSocket
   {
   String host = null;
   int port = 0;

   // connects, reads the server's port, answers with the local port and waits for "ok"
   private boolean handshake()
   {
      if( !connectTo( host, port ) )
         { return( false ); }
      String readerPort = receiveString();
      String localPort = "9660";
      try
      {
         Integer.parseInt( readerPort );
      }
      catch (Exception e)
      { }
      sendString( localPort );
      if( receiveString().equals( "ok" ) )
         { return( true ); }
      disconnect();
      return( false );
   }

   public final void sendApp( String name, String packageName )
   {
      if( !handshake() )
         { return; }
      // The protocol is command, argument, then the server's "ok".
      sendString( "app" );
      sendString( packageName );
      if( !receiveString().equals( "ok" ) )
         {
         disconnect();
         return;
         }
      sendString( name );
      disconnect();
   }
   /**
    * Returns false if the handshake fails, the server refuses the name or the file does not arrive
    * whole.
    */
   public final boolean getFile( File file, String fileName )
   {
      if (!handshake() )
         { return( false ); }
      sendString( "get" );
      sendString( fileName );
      if( !receiveString().equals( "ok" ) )
         {
         disconnect();
         return( false );
         }
      // The file is sent only after this "send" is acknowledged.
      sendString( "send" );
      receiveFile( file );
      boolean received = (getError() == null);
      disconnect();
      return( received );
   }

   /**
    * Returns null if the handshake fails. The output of all files is concatenated into one string
    * of at most 1 MiB.
    */
   public final String readFiles( String fileNames[] )
   {
      String name, command, result;

      command = "cat";
      for( int i = 0; i < fileNames.length; i++ )
      {
         name = fileNames[i];
         command += " ";
         // relative names are taken from the remote home directory
         if( !name.startsWith("/") )
            { command += "~/"; }
         command += shellQuote( name );
      }
      result = null;
      if (handshake())
         {
         sendString( command );
         result = receiveString();
         disconnect();
         }
      return( result );
   }

   // wraps a word in single quotes so the remote shell takes it literally
   private static String shellQuote( String word )
   {
      // For example, it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
      // reopens it.
      return( "'" + word.replace( "'", "'\\''" ) + "'" );
   }

   public RemoteClient (String hostName)
      {
      resetLengthSize();
      setTimeout( 10000 );
      host = hostName;
      port = 9668;
      }

   public RemoteClient()
      {
      resetLengthSize();
      setTimeout( 10000 );
      host = "server.example";
      port = 9668;
      }

   public final void setHost( String hostname )
      { host = hostname; }
   public final void resetPort()
      { port = 9668; }
   }
