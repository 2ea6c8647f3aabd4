/*
 * Constants shared by the recorder classes: a log tag, file names and two localhost port numbers.
 */
package uk.org.cysavo.recorder;

public interface RecorderDefs
{
    static String TAG = "Recorder";

    static final String AUDIO_SERV="audioserv";
    static final String RECORDER="uk.org.cysavo.recorder";
    static final String SERVICE_KEY=".key";
    static final int VIDEO_PORT=7942;
    static final int INPUT_PORT=7944;
}
