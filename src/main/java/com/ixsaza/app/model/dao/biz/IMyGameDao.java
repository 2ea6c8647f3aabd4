package com.ixsaza.app.model.dao.biz;

import com.ixsaza.app.model.Game;

import java.util.ArrayList;

/**
 * Implemented by MyGameDaoImpl; DaoFactory hands it out.
 */
public interface IMyGameDao {
	long insertGame(Game game);
	boolean insertGames(ArrayList<Game> games);
	int updateGame(Game game);
	int deleteGame(Game game);
	boolean isGameExist(Game game);
	ArrayList<Game> getGames();
	int getGamesCount();
	int clearGames();
}
