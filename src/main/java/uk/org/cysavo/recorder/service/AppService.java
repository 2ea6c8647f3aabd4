package uk.org.cysavo.recorder.service;

/**
 * Callbacks the recorder service uses for logging, time and status reports.
 */
public interface AppService {

    public void logError(String errorText);

    public long now();

    public void postStatus(String status, String text, boolean errorStop);

}
