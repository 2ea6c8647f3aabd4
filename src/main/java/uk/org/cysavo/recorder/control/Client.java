package uk.org.cysavo.recorder.control;

/**
 * Callbacks from the control service to its user. Between notifyInProgress and notifyComplete, new
 * operations are not allowed.
 */
public interface Client {

    /**
     * Callback to notify the client that the control service is
     * ready, and all operations are possible.
     */
    void notifyReady();


    /**
     * Notify the client that a capture is in progress,
     * so new operations are not allowed.
     */
    void notifyInProgress();


    /**
     * Notify the client that the previous operation is
     * complete.
     */
    void notifyComplete();


    /**
     * Notify the client that the control service needs
     * okaying to install and activate itself.
     */
    void notifyNeedsActivation();


    /**
     * Receive a 'tick' message.
     *
     * @param message the tick message to display.
     */
    void notifyTick( String message );


    /**
     * Receive an error message.
     *
     * @param message the error message to display.
     */
    void notifyError( String message );


    /**
     * Notify the client of the peak level
     * of the current audio input.
     *
     * @param peak the audio peak level.
     */
    void notifyAudioPeak( float peak );
}
