package net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileSocket extends Socket
   {
   private String error;
   /**
    * The buffer size also bounds how much each read and flush moves at once.
    */
   private int bufferSize = 4096;
   /**
    * All length prefixes are this many bytes, little-endian. With 4 bytes, values up to 2^32-1
    * fit.
    */
   private int lengthSize = 4;
   private int timeout = 5000;
   private InputStream input;
   private OutputStream output;

   // sends the summed length of all files, followed by their contents
   private void writeFiles (File[] files, int fileCount)
   throws IOException
   {
      int len, sent, total, i;
      byte buf[] = new byte[ bufferSize ];

      for( total = 0, i = 0; i < fileCount; i++ )
         { total += files[i].length(); }
      // The total is written before any content, so files that grow during the send make the byte
      // stream disagree with the prefix.
      writeLength( total );
      onTotal( total );
      for( sent = 0, i = 0; i < fileCount; i++ )
      {
         try( FileInputStream fin = new FileInputStream( files[i] ) )
         {
            while( (len = fin.read( buf )) > 0 )
            {
               output.write( buf, 0, len );
               output.flush();
               sent += len;
               onTransferProgress( sent, total );
            }
         }
      }
   }

   // writes the length as lengthSize bytes, least significant first
   private void writeLength( long length )
   throws IOException
   {
      // For example, 300 with four bytes is written as 44 01 00 00.
      for( int i = 0; i < lengthSize; i++ )
      {
         output.write( (int) (length % 256) );
         length /= 256;
      }
      output.flush();
   }

   public final boolean connectTo (String address, int port)
   {
      error = null;
      try
         {
         super.connect( new InetSocketAddress(address, port), timeout );
         input = getInputStream();
         output = getOutputStream();
         }
      catch( Exception e )
         { error = e.toString(); }
      return( (error == null) );
      }

   public final void disconnect()
      {
      error = null;
      try
         { close(); }
      catch( Exception e )
         { error = e.toString(); }
      }

   /**
    * The length prefix is not checked for -1. At end of stream, read() returns -1 and each such
    * byte lowers the sum, so the result is negative: nothing is written and error is set.
    */
   public final void receiveFile( File file )
   {
      byte buf[];
      int len, received;
      long multiplier, length;

      error = null;
      try( FileOutputStream fout = new FileOutputStream( file ) )
      {
         multiplier = 1;
         length = 0;
         try
         {
            for( int i = 0; i < lengthSize; i++ )
            {
               length += input.read() * multiplier;
               multiplier *= 256;
            }
         }
         catch( IOException e )
            { length = -1; }
         // A prefix of 2^31 or more turns negative in this cast and is treated like an error,
         // leaving an empty file.
         int fileLen = (int) length;
         if (fileLen >= 0)
         {
            onTotal( fileLen );
            received = 0;
            buf = new byte[ bufferSize ];
            // Stops early if the peer closes, leaving the file shorter than announced and error set.
            while( received < fileLen )
            {
               len = input.read( buf );
               if( len == -1 )
                  { error = "socket: file ended early"; break; }
               fout.write( buf, 0, len );
               received += len;
               onTransferProgress( received, fileLen );
            }
         }
         else
            { error = "socket: no file length"; }
      }
      catch( IOException e )
         { error = e.toString(); }
   }

   /**
    * Reads until the announced length has arrived. Returns "" when the socket is closed, when the
    * length is over 1 MiB, when the stream ends first or a read fails. A leftover error from an
    * earlier call also turns a good read into "".
    */
   public final String receiveString()
   {
      long length, multiplier;
      int len;
      byte[] buf = null;

      if (isOpen())
         {
         multiplier = 1;
         length = 0;
         try
            {
            for (int i = 0; i < lengthSize; i++ )
               {
               length += input.read() * multiplier;
               multiplier *= 256;
               }
            }
         catch( IOException e )
            { length = -1; }
         int stringLen = (int) length;
         if (stringLen >= 0)
            {
            if (stringLen > 1024*1024)
               {
               error = "socket: string too long";
               return( "" );
               }
            buf = new byte[ stringLen ];
            len = 0;
            try
               { len = input.readNBytes( buf, 0, stringLen ); }
            catch (IOException e)
               { error = e.toString(); }
            if ((error != null) || (len < stringLen))
               { buf = null; }
            }
         }
      if (buf != null)
         { return( new String( buf ) ); }
      return( "" );
      }

   public final void sendFile( File file )
   {
      if( !isOpen() )
         { return; }
      error = null;
      try
      {
         int len, sent;

         // The length is cast to int, so files of 2 GiB or more give a wrong prefix.
         int fileLen = (int) file.length();
         onTotal( fileLen );
         byte buf[] = new byte[ bufferSize ];

         try( FileInputStream fin = new FileInputStream( file ) )
         {
            // The prefix goes out before the content, using the size read above. A file that
            // changes in the meantime breaks the framing.
            writeLength( fileLen );
            sent = 0;
            while( (len = fin.read( buf )) > 0 )
            {
               output.write( buf, 0, len );
               output.flush();
               sent += len;
               onTransferProgress( sent, fileLen );
            }
         }
      }
      catch( IOException e )
         { error = e.toString(); }
   }

   public final boolean sendFiles (File[] files, int fileCount)
   {
      if( !isOpen() )
         { return( false ); }
      error = null;
      try
         { writeFiles( files, fileCount ); }
      catch( IOException e )
         { error = e.toString(); }
      return( (error == null) );
   }

   public final boolean sendString( String text )
   {
      // text must not be null. The prefix counts encoded bytes, not characters.
      byte[] textBytes = text.getBytes();
      boolean done;

      if (isOpen())
         {
         error = null;
         try
            {
            writeLength( textBytes.length );
            output.write( textBytes );
            output.flush();
            }
         catch( IOException e )
            { error = e.toString(); }
         done = (error == null);
         }
      else
         { done = false; }
      return( done );
      }

   public final boolean receiveOk()
   {
      return( receiveString().equals("ok") );
   }

   /**
    * Stays true after the peer closes. Only a local close or failed connect makes it false.
    */
   public final boolean isOpen()
      { return( !isClosed() && isConnected() ); }
   public final String getError()
      { return error; }
   public void onTransferProgress( int done, int total )
      { }
   public void onTotal( int total )
      { }
   /**
    * Restores the 4-byte prefix that both sides of the protocol expect.
    */
   public final void resetLengthSize()
      { lengthSize = 4; }
   public final void setTimeout( int millis )
      { timeout = millis; }
   }
// class FileSocket
