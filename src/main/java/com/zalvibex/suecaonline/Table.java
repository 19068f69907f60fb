package com.zalvibex.suecaonline;

import java.util.HashMap;

public class Table extends HashMap<String, String> {
	String name;
	int    players;
	int    port;
	public Table(String name, int players, int port) {
		super();
		this.name = name;
		this.players = players;
		this.port = port;
	}
	 /**
	  * Only "name" and "players" are served; other keys get a not-found text, never null.
	  * Non-String keys throw.
	  */
	 @Override
	public String get(Object k){
	     String key = (String) k;
	     if(key.equals("name")){
	             return(this.name);
	     }else if(key.equals("players")){
	    	return("Jogadores: "+players+"/4     Mesa: "+port); 
	     }
	     return("Não encontrada - "+key);
	 }
}
