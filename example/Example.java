// The library's short example. Build the classes first (mvn -B compile), then run
//    java -cp target/classes example/Example.java download URL FILE
//    java -cp target/classes example/Example.java get HOST NAME FILE
//    java -cp target/classes example/Example.java cat HOST NAME...
//    java -cp target/classes example/Example.java app HOST NAME PACKAGE

import java.io.File;
import java.util.Arrays;
import net.HttpDownloader;
import net.RemoteClient;

public class Example
{
   public static void main( String[] args )
   {
      if( args[0].equals( "download" ) )
      {
         HttpDownloader downloader = new HttpDownloader( args[1] )
         {
            @Override
            public void onProgress( int kB )
               { System.out.println( kB + " kB" ); }
         };
         if( downloader.download( new File( args[2] ) ) )
            { System.out.println( "saved " + args[2] ); }
         else if( downloader.getRedirectLocation() != null )
            { System.out.println( downloader.getError() + " to " + downloader.getRedirectLocation() ); }
         else
            { System.out.println( downloader.getError() ); }
         return;
      }
      RemoteClient client = new RemoteClient( args[1] )
      {
         @Override
         public void onTransferProgress( int done, int total )
            { System.out.println( done + " of " + total + " bytes" ); }
      };
      if( args[0].equals( "get" ) )
      {
         if( client.getFile( new File( args[3] ), args[2] ) )
            { System.out.println( "saved " + args[3] ); }
         else
            { System.out.println( "not fetched, error: " + client.getError() ); }
      }
      else if( args[0].equals( "cat" ) )
      {
         String text = client.readFiles( Arrays.copyOfRange( args, 2, args.length ) );
         System.out.print( (text != null) ? text : client.getError() + "\n" );
      }
      else if( args[0].equals( "app" ) )
      {
         client.sendApp( args[2], args[3] );
         System.out.println( (client.getError() == null) ? "app requested" : client.getError() );
      }
   }
}
