package com.ixsaza.app.model.dao.biz;

import com.ixsaza.app.model.Video;

import java.util.ArrayList;

/**
 * Implemented by WatchHistoryDaoImpl; DaoFactory hands it out.
 */
public interface IWatchHistoryDao {
	long insertVideo(Video video);
	boolean insertVideos(ArrayList<Video> videos);
	int updateVideo(Video video);
	int deleteVideo(Video video);
	ArrayList<Video> getVideos();
	int getVideosCount();
	int clearVideos();
}
