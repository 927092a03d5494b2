/*
 * Holds a snapshot of a dedicated server's state: map, uptime, mode, counts and one Player record
 * per connected player; time2String renders the uptime.
 */
package com.bellavio.fgalpha.server;

public class DedicatedInfo {

	public static class Player {
		public String name;
		public int nr;
		public int kills;
		public int deaths;
		public int ping;
		public String ip;
		public String version;
		public boolean admin;
	}
	
	public String mapname;
	public long time;
	public int gamemode;
	public int maxPlayers;
	public int numHumans;
	public int numObjs;
	public Player[] players;
	
	/**
	 * Treats time as seconds and splits it by division and subtraction, for example 90061 gives 1
	 * day, 1 hour, 1 minute and 1 second, which prints as 01:01:01:01.
	 */
	public String time2String(){
		long t = time;
		long days = t / (24*3600); t -= days * 24*3600;
		long hours = t / 3600; t -= hours * 3600;
		long mins = t / 60; t -= mins * 60;
		long secs = t;
		
		return formatTime(days) + ":" + formatTime(hours) + ":" + formatTime(mins) + ":" + formatTime(secs);
	}
	
	/**
	 * Pads single-digit values with a leading zero so each field is at least two characters wide.
	 */
	private String formatTime(long t){
		if(t < 10) return "0" + t;
		else return "" + t;
	}

}
