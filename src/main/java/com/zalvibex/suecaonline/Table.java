/*
 * Describes a game table whose fields are read through map-style get lookups, for display in a
 * list.
 */
package com.zalvibex.suecaonline;

import java.util.HashMap;

public class Table extends HashMap<String, String> {
	String name;
	int    players;
	int    gameId;
	public Table(String name, int players, int gameId) {
		super();
		this.name = name;
		this.players = players;
		this.gameId = gameId;
	}
	 @Override
	public String get(Object k){
	     // A non-String key throws ClassCastException, and a null key throws NullPointerException
	     // at equals.
	     String key = (String) k;
	     if(key.equals("name")){
	             return(this.name);
	     }else if(key.equals("players")){
	    	// For example, players 3 and gameId 12 give "Jogadores: 3/4     Mesa: 12".
	    	return("Jogadores: "+players+"/4     Mesa: "+gameId); 
	     }
	     return("Não encontrada - "+key);
	 }
}
