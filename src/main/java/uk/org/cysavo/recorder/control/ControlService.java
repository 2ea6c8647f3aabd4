package uk.org.cysavo.recorder.control;

import android.content.Intent;
import android.util.Log;

import uk.org.cysavo.recorder.service.RecordService;
import uk.org.cysavo.recorder.service.VideoEncoderCaps;

/**
 * This class extends the basic RecordService class to provide
 * a wrapper driven by Intent actions.
 */
public class ControlService extends RecordService {
	/**
	 * Supplies MaxWidth and MaxHeight every time capture options are written, so the intent cannot
	 * set them.
	 */
	private VideoEncoderCaps mCaps = new VideoEncoderCaps();

	/**
	 *	Entry point from the calling activity when the service is started.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int id ) {
	    boolean retval = true;

	    // A null intent arrives when the system restarts a sticky service. NOT_STICKY stops it
	    // from being restarted again.
	    if( intent == null ) {
	        return( START_NOT_STICKY );
	    }

	    String action = intent.getAction();

	    if( action != null ) {
	        Log.w( "Recorder","action: "+ action );
	        // Actions must match exactly. Only the first matching branch runs.
	        boolean version =     action.equals( "uk.org.cysavo.recorder.action.ACTION_VERSION" );
	        boolean listen =      action.equals( "uk.org.cysavo.recorder.action.ACTION_LISTEN" );
	        boolean no_listen =   action.equals( "uk.org.cysavo.recorder.action.ACTION_NO_LISTEN" );
	        boolean record =      action.equals( "uk.org.cysavo.recorder.action.ACTION_RECORD" );
	        boolean stop =        action.equals( "uk.org.cysavo.recorder.action.ACTION_STOP" );
	        boolean abort =       action.equals( "uk.org.cysavo.recorder.action.ACTION_ABORT" );
	        boolean pause =       action.equals( "uk.org.cysavo.recorder.action.ACTION_PAUSE" );
	        boolean cont =        action.equals( "uk.org.cysavo.recorder.action.ACTION_CONTINUE" );
	        boolean rend_screen = action.equals( "uk.org.cysavo.recorder.action.ACTION_RENDER_SCREEN" );
	        boolean rend_capt =   action.equals( "uk.org.cysavo.recorder.action.ACTION_RENDER_CAPTURE" );
	        boolean no_rend =     action.equals( "uk.org.cysavo.recorder.action.ACTION_NO_RENDER" );
	        boolean test =        action.equals( "uk.org.cysavo.recorder.action.ACTION_TEST" );

	        if( version ) {
	            getVersion( intent );
	        } else if( listen ) {
	            startListen();
	        } else if( no_listen ) {
	            stopListen();
	        } else if( record ) {
	            // A second record request while recording is ignored, so the current capture keeps
	            // its filename.
	            if( mRecording == true ) {
	                Log.w( "Recorder", "Already recording\n" );
	            } else {
	                setFilename( intent );
	                retval = startRecord( intent );
	            }
	        } else if( stop ) {
	            if( mRecording == false ) {
	                Log.w( "Recorder","Stop when not recording\n");
	            } else {
	                stopRecord();
	            }
	        } else if( pause && mRecording == true && mPaused == false ) {
	            pauseRecord();
	        } else if( cont && mRecording == true && mPaused == true ) {
	            continueRecord();
	        } else if( abort ) {
	            // Full teardown: the capture is discarded, rendering stops, the foreground
	            // notification is removed and the service stops itself.
	            abortRecord();
	            stopScreenRendering( intent );
	            stopForeground( true );
	            stopSelf();
	        } else if( rend_screen ) {
	            startScreenRendering( intent );
	        } else if( rend_capt ) {
	            startCaptureRendering( intent );
	        } else if( no_rend ) {
	            stopScreenRendering( intent );
	        } else if( test ) {
	            runTest( intent );
	        } else {
	            Log.w( "Recorder","Unknown action: "+action);
	        }
	    }

	    // Only a failed startRecord returns START_NOT_STICKY. Every other action, including an
	    // unknown or ignored one, returns START_STICKY.
	    return( retval ? START_STICKY : START_NOT_STICKY );
	}


	/**
	 * This utility method fetches an option string from the given Intent, 
	 * rejects values containing line breaks, and returns a default 
	 * value if the option is not found, or not valid.
	 *
	 * @param intent The Intent containing the options.
	 * @param optName The name of the option to retrieve.
	 * @param dflt The default value to use if necessary.
	 * @return The (validated) option, or the default value, if none found.
	 */
	private String getOption( Intent intent, String optName, String dflt ) {
	    String opt = intent.getStringExtra( optName );
	    
	    if( opt == null ) {
	        opt = dflt;
	    }

	    // Values containing CR or LF fall back to the default, so each option stays on one line.
	    // dflt must not be null, because it is used before this check.
	    if( opt.contains( "\n" ) || opt.contains( "\r" ) ) {
	        opt = dflt;
	    }

	    return( opt );
	}


	/**
	 * Open, initialise and start the Screen Capture process.
	 *
	 * @param intent The Intent containing any required audio/video options.
	 * @return True on success, false on failure.
	 */
	@Override
	protected boolean startRecord( Intent intent ) {
	    // Guards direct callers as well as the ACTION_RECORD branch, which already checks
	    // mRecording.
	    if( mRecording ) {
	        return( false );
	    }

	    // Options and filename are set before super.startRecord runs.
	    updateCaptureOptions( intent );
	    setFilename( intent );
	    return( super.startRecord( intent ) );
	}


	/**
	 * Update screen capture options from the contents of an Intent.
	 *
	 * @param intent The Intent containing the options to set.
	 */
	private void updateCaptureOptions( Intent intent ) {
	    // Missing extras read as 0. Zero or negative rates leave that option unwritten, but
	    // VideoMode is always written, as 0 when absent.
	    int frameRate =    intent.getIntExtra( "uk.org.cysavo.recorder.action.EXTRA_FRAME_RATE",    0 );
	    int abitRate =     intent.getIntExtra( "uk.org.cysavo.recorder.action.EXTRA_AUDIO_BITRATE", 0 );
	    int vbitRate =     intent.getIntExtra( "uk.org.cysavo.recorder.action.EXTRA_VIDEO_BITRATE", 0 );
	    int vmode =        intent.getIntExtra( "uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE",    0 );

	    writeCaptureOption( "VideoScale", getOption( intent,
	        "uk.org.cysavo.recorder.action.EXTRA_VIDEO_SCALE",   "SCALE_HALF" ) );
	    writeCaptureOption( "MaxWidth",  "" + mCaps.getMaxWidth()  );
	    writeCaptureOption( "MaxHeight", "" + mCaps.getMaxHeight() );
	    if( frameRate > 0 ) {
	        writeCaptureOption( "FrameRate",    ""+frameRate );
	    }
	    if( vbitRate > 0 ) {
	        writeCaptureOption( "VideoBitrate", "" + vbitRate );
	    }
	    if( abitRate > 0 ) {
	        writeCaptureOption( "AudioBitrate", "" + abitRate );
	    }
	    writeCaptureOption( "UseHW",    getOption( intent, 
	        "uk.org.cysavo.recorder.action.EXTRA_HARDWARE",      "HARDWARE_NO"  ) );
	    writeCaptureOption( "ClampMode",getOption( intent,
	        "uk.org.cysavo.recorder.action.EXTRA_CLAMP_MODE",    "CLAMP_NONE"   ) );
	    writeCaptureOption( "VideoMode", ""+vmode );
	    writeCaptureOption( "RGBSwap",  getOption( intent,
	        "uk.org.cysavo.recorder.action.EXTRA_RGB_SWAP",      "NONE"         ) );
	}
}
