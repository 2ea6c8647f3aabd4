package uk.org.cysavo.recorder;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class provides some useful utility methods for
 * use when interfacing with the Recorder service.
 */
public class RecorderUtils implements RecorderDefs {

    /**
     * Check if Recorder is installed.
     *
     * @param files The files directory of the Recorder package on this device.
     * @return true if Recorder is installed, false otherwise.
     */
    public static boolean isInstalled( String files ) {
        // Both the .key file and the audioserv file must exist in the given directory. If either
        // is missing, the result is false.
        File key = new File( files,SERVICE_KEY );
        boolean installed = false;

        if( key.exists() ) {
            File serv = new File( files, AUDIO_SERV);
            if( serv.exists() ) {
                installed = true;
            }
        }

        return( installed );
    }


    /**
     * Shut down a running instance of the recorder service.
     *
     * @param port the port on which to try and shutdown.
     */
    public static void shutdown( int port ) {
        Log.w(TAG,"shutting down port: "+port);
        try {
            // Sends a single QUIT line over loopback. A refused connection or other I/O failure is
            // only logged, never thrown.
            Socket sock = new Socket( "127.0.0.1", port);
            try {
                OutputStreamWriter writer =
                    new OutputStreamWriter( sock.getOutputStream() );
                writer.write("QUIT\n");
                writer.flush();
                writer.close();
            } finally {
                sock.close();
            }
        } catch( UnknownHostException unk ) {
            Log.w(TAG,"Unknown host?");
        } catch( IOException io ) {
            Log.w(TAG,"Shutdown: I/O error? " + io );
        }
    }



    /**
     * Tests whether a given localhost port has been correctly set up
     * and is ready for use.
     *
     * @param port the port to check.
     */
    public static boolean isSetup( int port ) {
        Socket sock;

        try {
            // A successful connect is the whole test, and nothing is sent. Any exception,
            // including a refusal, counts as not set up.
            sock = new Socket("127.0.0.1",port);
            sock.close();
        } catch( Exception e ) {
            Log.w(TAG,"Port " + port + " BAD" );
            return( false );
        }

        Log.w(TAG,"Port "+port+" OK");
        return( true );
    }
}
