package uk.org.cysavo.recorder.service;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

import uk.org.cysavo.recorder.RecorderDefs;

/**
 * Reads input event lines from a local server over a socket and tracks multitouch slots. Touches,
 * moves and key presses are passed to the listeners, all on the thread that calls run().
 */
public class EventReader implements Runnable, RecorderDefs {

    private final AppService mApp;
    private ArrayList<EventReaderListener> mListeners = new ArrayList<EventReaderListener>();
    private Socket mSocket;
    private int mPort;
    private InputStreamReader mReader;
    private OutputStreamWriter mWriter;
    private String mKey;
    private boolean mIsHTC;

    /**
     * Event codes are compared as the hex strings that appear in the second field of each line.
     * END_TOUCH is the tracking id value that ends a touch.
     */
    final String MT_SLOT = "002f";
    final String HTC_X_Y = "002a";
    final String HTC_TOUCH = "002b";
    final String POSITION_X = "0035";
    final String POSITION_Y = "0036";
    final String TRACKING_ID = "0039";
    final String SYN_REPORT = "0000";
    final String END_TOUCH = "ffffffff";

    /**
     * A slot index outside 0..MAX_TOUCHES-1 posts an error-stop status.
     */
    private static final int MAX_TOUCHES = 128;

    private ArrayList<Slot> mSlots = new ArrayList<Slot>();

    private Slot mSlot;
    private Touch mMove;
    private int mMaxX;
    private int mMaxY;
    private int mMinX;
    private int mMinY;


    enum EventType {
        EVENT_POWER,
        EVENT_VOLUME_UP,
        EVENT_VOLUME_DOWN,
        EVENT_HOME,
        EVENT_MENU,
        EVENT_CAMERA,
    }

    public class Event {
        public final EventType id;
        public final long when;

        Event(EventType id, long when) {
            this.id = id;
            this.when = when;
        }

        public String toString() {
            return "<" + id + " @ " + when + ">";
        }
    }

    public interface EventReaderListener {
        public void newTouch(Touch info);
        public void newEvent(Event info);
        public void updateOrientation();
        public void newMove(Touch a, Touch b);
    }

    /**
     * id is the tracking id, or -1 after a lift. dirty means the touch is still due to be reported
     * to listeners.
     */
    class Slot {

        int id;
        Touch touch;
        boolean dirty;

        public String toString() {
            return "[" + ((touch == null) ? "null" : touch) + ", " + dirty + "]";
        }
    }

    EventReader(AppService app, String key, int port) {
        mKey = key;
        mApp = app;
        mPort = port;
    }

    public synchronized void addListener(EventReaderListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(EventReaderListener listener) {
        mListeners.remove(listener);
    }


    private volatile boolean mQuit;

    public void quit() {
        mQuit = true;
    }

    /**
     * Connects, sends "AUTH key", then polls until quit(). Complete lines are processed and a
     * partial line is carried over. If connecting or authorising fails, it posts an error-stop
     * status and returns without sending EXIT.
     */
    public void run() {

        char[] buf = new char[1024];
        int index = 0;

        try {
            mSocket = new Socket("127.0.0.1", mPort);
            mReader = new  InputStreamReader(mSocket.getInputStream());
            mWriter = new  OutputStreamWriter(mSocket.getOutputStream());
        } catch (Exception e) {
            mApp.postStatus("Unable to contact input server", "Please run Recorder Setup utility.", true);
            return;
        }
        try {
            String msg = "AUTH " + mKey + "\n";
            mWriter.write(msg);
            mWriter.flush();
        } catch (Exception e) {
            mApp.postStatus("Unable to authorise input server", "Please run Recorder Setup utility.", true);
            return;
        }
        selectSlot(0);
        while (!mQuit) {
            try {
                while (true) {
                    // Reading only when data is ready lets the loop see mQuit between 10 ms
                    // sleeps.
                    if (!mReader.ready()) {
                        break;
                    }
                    // New data is appended after the partial line left by the previous pass.
                    int res = mReader.read(buf, index, buf.length - index);

                    if (res <= 0)
                        continue;


                    index += res;
                    int start = 0;

                    // process lines
                    int i;
                    for (i = 0; i < index; i++) {
                        char c = buf[i];
                        // Both \n and \r end a line, so "\r\n" also yields an empty line, which
                        // processLine matches against nothing.
                        if (c == '\n' || c == '\r') {
                            buf[i] = '\0';
                            String str = new String(buf, start, i-start);
                            processLine(str);
                            start = i + 1;
                        }
                    }
                    // copy remainder to start of buf
                    for (i = start; i < index; i++) {
                        buf[i - start] = buf[i];
                    }
                    index = i - start;
                }
                Thread.sleep(10);
            } catch (IOException res) {
                // A read error is reported without stopping, and polling carries on.
                mApp.postStatus("Error reading gestures", "Please run setup utility", false);
            } catch (InterruptedException res) {

            }
        }

        try {
            String msg = "EXIT\n";
            mWriter.write(msg);
            mWriter.flush();
            mWriter.close();
            mReader.close();
            mSocket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Creates the pending move for the current slot only once per frame. It starts from the
     * touch's last position, or -1,-1, so a frame that updates only X keeps the old Y.
     */
    Touch startMove() {
        if (mMove == null) {
            if (mSlot.touch != null)
                mMove = new Touch(mSlot.touch.x, mSlot.touch.y, false, mApp.now(), mSlot.id);
            else
                mMove = new Touch(-1, -1, false, mApp.now(), mSlot.id);
        }
        return mMove;
    }


    /**
     * Commits the pending move as the slot's touch. newMove(old, new) fires only when there was an
     * old touch and both coordinates are known. The pending move belongs to mSlot, so it must be
     * flushed before switching slots.
     */
    private void flushMove() {
        if (mMove != null) {
            if (mSlot.touch != null && mMove.x != -1 && mMove.y != -1) {
                for (EventReaderListener listener : mListeners) {
                    listener.newMove(mSlot.touch, mMove);
                }
            }
            mSlot.touch = mMove;
            mMove = null;
            return;
        }
        Touch touch = mSlot.touch;
    }

    private void selectSlot(int slot) {
        if (slot < 0 || slot >= MAX_TOUCHES) {
            mApp.postStatus("Maximum simultaneous touches exceeded", "Contact supoort for assistance.", true);
        }
        // The slot list grows on demand to cover the requested index.
        while (slot >= mSlots.size())
            mSlots.add(new Slot());
        mSlot = mSlots.get(slot);
    }


    /**
     * Only lines whose value field is 00000001 dispatch. Codes 0072, 0073 and 0074 map to volume
     * down, volume up and power; other codes are ignored.
     */
    void processKey(String event[]) {
        if (event[2].equals("00000001")) {

            Event key = null;
            long now = mApp.now();
            do {
                if (event[1].equals("0072")) {
                    key = new Event(EventType.EVENT_VOLUME_DOWN, now);
                } else if (event[1].equals("0073")) {
                    key = new Event(EventType.EVENT_VOLUME_UP, now);
                } else if (event[1].equals("0074")) {
                    key = new Event(EventType.EVENT_POWER, now);
                }
                if (key != null) {
                    for (EventReaderListener listener : mListeners) {
                        listener.newEvent(key);
                    }
                }

            } while (false);
        }

    }

    /**
     * Lines are space-separated type, code and value fields in hex. Touch and key handling read
     * event[1] and event[2], so those lines need three fields.
     */
    private void processLine(String line) {

        String event[] = line.split(" ");
        boolean isRawMultiTouch = event[0].equals("0003") || event[0].equals("0000");
        if (isRawMultiTouch)
            processTouch(event);

        boolean isKeyEvent = event[0].equals("0001");
        if (isKeyEvent)
            processKey(event);
    }

    private void processTouch(String event[]) {

        // Parsed as a long and cast, so values up to ffffffff parse: "ffffffff" becomes -1, which
        // the MIN branches clamp to 0.
        if (event[1].equals("MAXX")) {
            mMaxX = (int)Long.parseLong(event[2], 16);
            Log.w("Recorder", "EventReader: MaxX: " + mMaxX);
        } else if (event[1].equals("MAXY")) {
            mMaxY = (int)Long.parseLong(event[2], 16);
            Log.w("Recorder", "EventReader: MaxY: " + mMaxY);
        } else if (event[1].equals("MINX")) {
            mMinX = (int)Long.parseLong(event[2], 16);
            if (mMinX < 0)
                mMinX = 0;
        } else if (event[1].equals("MINY")) {
            mMinY = (int)Long.parseLong(event[2], 16);
            if (mMinY < 0)
                mMinY = 0;
        } else if (event[1].equals(POSITION_X)) {
            startMove();
            // Coordinates are stored relative to MINX and MINY, so they range over 0..getLimitX()
            // and 0..getLimitY().
            mMove.x = Integer.parseInt(event[2], 16) - mMinX;
        } else if (event[1].equals(POSITION_Y)) {
            startMove();
            mMove.y = Integer.parseInt(event[2], 16) - mMinY;
        } else if (event[1].equals(HTC_X_Y)) {
            // Once an HTC_X_Y line is seen, TRACKING_ID lines are ignored for the rest of the
            // session.
            mIsHTC = true;
            if (event[2].equals("80000000"))
                return;
            // packed coordinates: x in digits 1-3, y in digits 5-7
            String smove_x = event[2].substring(1, 4);
            // For example, "0123045a" gives x "123" = 291 and y "45a" = 1114, each less the
            // minimum.
            String smove_y = event[2].substring(5, 8);
            startMove();
            mMove.x = Integer.parseInt(smove_x, 16) - mMinX;
            mMove.y = Integer.parseInt(smove_y, 16) - mMinY;
            // HTC positions are committed at once rather than at SYN_REPORT. A slot marked dirty
            // by HTC_TOUCH is reported with one newTouch.
            flushMove();
            if (mSlot.dirty) {
                for (EventReaderListener listener : mListeners) {
                    listener.newTouch(mSlot.touch);
                }
                mSlot.dirty = false;
            }
        } else if (event[1].equals(HTC_TOUCH)) {

            boolean down = !event[2].equals("00000000");
            if (down) {
                if (mSlot.touch == null)
                    mSlot.dirty = true;
            } else {
                // down is false here, so this matches only a touch not already marked up. That
                // touch is reported as up once, then cleared.
                if (mSlot.touch != null && mSlot.touch.up == down) {
                    mSlot.touch.up = true;
                    for (EventReaderListener listener : mListeners) {
                            listener.newTouch(mSlot.touch);
                        }
                    mSlot.touch = null;
                }
            }
        } else if (event[1].equals(MT_SLOT)) {

            // The pending move goes into the old slot before the switch.
            flushMove();
            selectSlot(Integer.parseInt(event[2], 16));
        } else if (event[1].equals(TRACKING_ID) && !mIsHTC) {

            // A lift sets the id to -1 and marks the touch up. It is reported and cleared at the
            // next SYN_REPORT.
            boolean up = event[2].equals(END_TOUCH);
            mSlot.dirty = true;
            if (!up) {
                mSlot.id = Integer.parseInt(event[2], 16);
            } else {
                mSlot.id = -1;
            }
            if (mSlot.touch != null && up)
                mSlot.touch.up = true;
        } else if (event[1].equals(SYN_REPORT)) {

            // Ends a frame: each dirty slot with a touch is reported once, and lifted touches are
            // dropped. A dirty slot without a touch stays dirty.
            flushMove();
            for(Slot slot: mSlots) {
                if (slot.dirty && slot.touch != null) {
                    for (EventReaderListener listener : mListeners) {
                        listener.newTouch(slot.touch);
                    }
                    slot.dirty = false;
                    if (slot.touch.up)
                        slot.touch = null;
                }
            }
        }
    }

    /**
     * Span after removing the minimum. For example, MINX 0 and MAXX 1079 give 1079.
     */
    public int getLimitX() {
        return mMaxX - mMinX;
    }

    public int getLimitY() {
        return mMaxY - mMinY;
    }

}
