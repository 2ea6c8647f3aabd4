package com.ixsaza.app.model;

import java.util.List;

/**
 * The chat messages a user sent while the signed-in user was offline, as the sign-in answer
 * carries them.
 */
public class OfflineMsg {

    private int uid;
    private String nickname;
    private String userface;
    private List<Msg> msg;

    public int getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserface() {
        return userface;
    }

    public List<Msg> getMsg() {
        return msg;
    }

    /**
     * One message. Type "text", "image" or "audio".
     */
    public static class Msg {

        private String type;
        private String message;
        private String url;
        private int width;
        private int height;
        private int duration;
        private long time;

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getDuration() {
            return duration;
        }

        public long getTime() {
            return time;
        }
    }
}
