package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A game.
 */
public class Game implements Parcelable {

    private int id;
    private String name;
    private String logo;
    private String packageName;
    private int rate;
    private int playing;
    private int playsCount;

    public Game() {
    }

    /**
     * The names of the games, joined for display, e.g. "A、B".
     */
    public static String getPlayingGames(List<Game> games) {
        StringBuilder builder = new StringBuilder();
        for (Game game : games) {
            if (builder.length() > 0) {
                builder.append("、");
            }
            builder.append(game.getName());
        }
        return builder.toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getPlaying() {
        return playing;
    }

    public void setPlaying(int playing) {
        this.playing = playing;
    }

    public int getPlaysCount() {
        return playsCount;
    }

    public void setPlaysCount(int playsCount) {
        this.playsCount = playsCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(packageName);
        dest.writeInt(rate);
        dest.writeInt(playing);
        dest.writeInt(playsCount);
    }

    private Game(Parcel in) {
        id = in.readInt();
        name = in.readString();
        logo = in.readString();
        packageName = in.readString();
        rate = in.readInt();
        playing = in.readInt();
        playsCount = in.readInt();
    }

    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
