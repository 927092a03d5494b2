/*
 * Starts the game and keeps its saved user settings and its map list in a single process-wide
 * instance. main builds the instance, whose constructor loads settings.dat from the per-user
 * settings folder and builds the map list from built-in and user maps; main then initialises the
 * server and the client. Setting changes go through the set*Options methods, which write values
 * into the PropDB root node, re-run readSettings to refresh the fields with defaults and range
 * checks, and save the file. startServerAndConnect starts a server with the saved host options
 * and, unless it is dedicated, connects a local client to it.
 */
package com.bellavio.fgalpha;

import com.bellavio.fgalpha.client.FGAClient;
import com.bellavio.fgalpha.server.FGAServer;
import com.syvolin.helpers.GCThread;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.PropDB;
import com.syvolin.helpers.network.LocalConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FightgameAlpha {
	
	public static final String VERSION = "v0.3.0";
	public static final String OFFICIAL_SERVER_IP_SITE = "http://games.example/fgalpha/serverip.txt";
	public static final String OFFICIAL_UPDATE_SITE = "http://games.example/fgalpha/update.txt";
	public static final String OFFICIAL_SITE = "http://games.example/fgalpha/";
	/**
	 * If APPDATA is unset, getenv returns null and string concatenation gives a path starting with
	 * "null/".
	 */
	public static final String SETTINGS_PATH = System.getenv("APPDATA") + "/ExampleSoft/FightgameAlpha/";
	private static final long TIME_UPDATE_CHECK = 86400000; // 1 day (ms)
	public static final int DEFAULT_PORT = 2738;
	/**
	 * Stays null until main runs, so get() returns null before then.
	 */
	private static FightgameAlpha inst;
	public static final Object lock = new Object();
	private PropDB settings;
	private PropDB.Node root;
	private String name, map;
	private String ip;
	private String rconPassword;
	private long lastUpdateCheck;
	private int port, hostPort, weapon, extra, team, players, gamemode, bots;
	private boolean network, ff, dedicated, updateCheckEnabled, laggerStop;
	private String[] maps;
	
	public static void main(String[] args) {
		GCThread.startGCThread(1000);
		// inst is assigned before init runs, so any call to get() during server or client init
		// sees this instance.
		inst = new FightgameAlpha();
		inst.init();
	}
	
	public static FightgameAlpha get() {
		return inst;
	}
	
	private FightgameAlpha() {
		initSettings();
		loadMaps();
	}
	
	private void init() {
		FGAServer.get().init();
		FGAClient.get().init();
	}
	
	/**
	 * Compatible only on an exact, case-sensitive match, so "0.3.0" is rejected against "v0.3.0";
	 * a null argument throws NullPointerException.
	 */
	public static boolean isCompatible(String version) {
		return version.equals(VERSION);
	}
	
	/**
	 * The options are saved first, so they persist even if starting the server fails; a
	 * non-dedicated host also joins its own server through a LocalConnection instead of a network
	 * socket.
	 */
	public void startServerAndConnect(boolean network, int hostPort, int players, String map, int gamemode, boolean ff, int bots, boolean dedicated) {
		setHostOptions(map, network, hostPort, ff, gamemode, players, bots, dedicated);
		FGAServer.get().start(network, hostPort, players, map, gamemode, ff, false, bots, dedicated);
		if(!dedicated) {
			LocalConnection c = FGAClient.get().connectToSelf();
			FGAServer.get().connectLocal(c);
		}
	}
	
	public boolean getFriendlyFire() {
		return ff;
	}
	
	public boolean getDedicated() {
		return dedicated;
	}
	
	public String getName() {
		return name;
	}
	
	public String getRconPassword() {
		return rconPassword;
	}
	
	public int getWeapon() {
		return weapon;
	}
	
	public int getExtra() {
		return extra;
	}
	
	public int getTeam() {
		return team;
	}
	
	/**
	 * The comparison is strict: with the last check at time T, T + 86400000 still returns false
	 * and one millisecond later returns true. The default lastUpdateCheck of 0 makes the first run
	 * check at once.
	 */
	public boolean shouldCheckForUpdates() {
		if(updateCheckEnabled && lastUpdateCheck + TIME_UPDATE_CHECK < System.currentTimeMillis())
			return true;
		return false;
	}
	
	public int getGamemode() {
		return gamemode;
	}
	
	public int getBots() {
		return bots;
	}
	
	public int getPlayers() {
		return players;
	}
	
	public boolean getNetwork() {
		return network;
	}
	
	public boolean getLaggerstop() {
		return laggerStop;
	}
	
	public String getMap() {
		return map;
	}
	
	public String getIP() {
		return ip;
	}
	
	public int getPort() {
		return port;
	}
	
	public int getHostPort() {
		return hostPort;
	}
	
	/**
	 * The node keeps each value as passed, while readSettings copies the range-checked value into
	 * the field, so the getters and the saved file can differ for out-of-range input.
	 */
	public void setHostOptions(String map, boolean network, int hostPort, boolean ff, int gamemode, int players, int bots, boolean dedicated) {
		this.root.get("map").setValue(map);
		this.root.get("network").setValue(network);
		this.root.get("hostPort").setValue(hostPort);
		this.root.get("friendlyfire").setValue(ff);
		this.root.get("gamemode").setValue(gamemode);
		this.root.get("players").setValue(players);
		this.root.get("bots").setValue(bots);
		this.root.get("dedicated").setValue(dedicated);
		readSettings();
		saveSettings();
	}
	
	public void onUpdateChecked() {
		this.root.get("lastUpdateCheck").setValue(System.currentTimeMillis());
		readSettings();
		saveSettings();
	}
	
	public void setJoinOptions(String name, int weapon, int extra, int team, String ip, int port) {
		this.root.get("name").setValue(name);
		this.root.get("weapon").setValue(weapon);
		this.root.get("extra").setValue(extra);
		this.root.get("team").setValue(team);
		this.root.get("ip").setValue(ip);
		this.root.get("port").setValue(port);
		readSettings();
		saveSettings();
	}
	
	public void setExtendedOptions(boolean laggerStop, String rconPassword) {
		this.root.get("laggerStop").setValue(laggerStop);
		this.root.get("rconPassword").setValue(rconPassword);
		readSettings();
		saveSettings();
	}

	
	/**
	 * Every value falls back to a default when missing, and numeric ones are clamped. The team
	 * range 0..2 matches getTeams, and weapon 0..4 and extra 0..6 include the "Random" slots of
	 * getWeapons and getExtras.
	 */
	public void readSettings() {
		this.name = Misc.trimString(this.root.get("name", Misc.getUserName()).getAsString().trim(), 16);
		this.weapon = Misc.checkRange(this.root.get("weapon", 0).getAsInt(), 0, 4);
		this.extra = Misc.checkRange(this.root.get("extra", 0).getAsInt(), 0, 6);
		this.team = Misc.checkRange(this.root.get("team", 0).getAsInt(), 0, 2);
		
		this.ip = this.root.get("ip", "127.0.0.1").getAsString();
		this.port = Misc.checkRange(this.root.get("port", DEFAULT_PORT).getAsInt(), 0, 65535);
		// The default is the int 0 but is read back as a long, because the stored value is a
		// millisecond timestamp.
		this.lastUpdateCheck = this.root.get("lastUpdateCheck", 0).getAsLong();
		this.updateCheckEnabled = this.root.get("updateEnabled", true).getAsBoolean();
		
		this.map = this.root.get("map", "testmap").getAsString();
		this.network = this.root.get("network", true).getAsBoolean();
		this.hostPort = Misc.checkRange(this.root.get("hostPort", DEFAULT_PORT).getAsInt(), 0, 65535);
		this.ff = this.root.get("friendlyfire", false).getAsBoolean();
		this.gamemode = Misc.checkRange(this.root.get("gamemode", 0).getAsInt(), 0, 1);
		// Players must be at least 1; bots stop at 254, one below the 255 player limit.
		this.players = Misc.checkRange(this.root.get("players", 5).getAsInt(), 1, 255);
		this.bots = Misc.checkRange(this.root.get("bots", 2).getAsInt(), 0, 254);
		this.dedicated = this.root.get("dedicated", false).getAsBoolean();
		this.laggerStop = this.root.get("laggerStop", false).getAsBoolean();
		this.rconPassword = this.root.get("rconPassword", "").getAsString();
	}
	
	private void initSettings() {
		Misc.createDirs(SETTINGS_PATH + "screenshots/");
		settings = new PropDB();
		// A failed load, such as on first run, starts from an empty store; the readSettings and
		// saveSettings calls below then fill in every default and write it out.
		if(!settings.load(SETTINGS_PATH + "settings.dat")) {
			settings.clear();
		}
		root = settings.getRoot();
		readSettings();
		saveSettings();
		
	}
	
	private void loadMaps() {
		maps = Misc.loadFileAsStringArray("/res/server/maplist.txt");
		List<String> maplist = new ArrayList<>();
		for(int i = 0; i < maps.length; i++)
			maplist.add(maps[i]);
		
		// Relative path, so user maps are looked up in the working directory rather than the
		// settings folder.
		File mapsDir = new File("maps");
		if(mapsDir.exists() && mapsDir.isDirectory()) {
			System.out.println("Usermap directory exists! Loading usermaps...");
			String[] usermapsRaw = mapsDir.list();
			for(int i = 0; i < usermapsRaw.length; i++) {
				String raw = usermapsRaw[i];
				// A user map needs both a .txt and a matching .png file
				if(raw.length() > 4 && raw.endsWith(".txt")) {
					raw = raw.substring(0, raw.length() - 4);
					if(Misc.fileExists("maps/" + raw + ".png")) {
						maplist.add(raw);
						System.out.println("Map '" + raw + "' appears to be valid. Adding to list...");
					}
				}
			}
		}
		else {
			System.out.println("No usermap directory found!");
		}
		maps = new String[maplist.size()];
		maplist.toArray(maps);
	}
	
	public void saveSettings() {
		settings.save();
	}
	
	/**
	 * A new array is built on each call, indexed by the Protocol weapon codes, with slot 4 after
	 * the four weapons used for "Random".
	 */
	public String[] getWeapons() {
		String[] sa = new String[5];
		sa[Protocol.WEAPON_ASSAULT] = "Assault";
		sa[Protocol.WEAPON_SHOTGUN] = "Shotgun";
		sa[Protocol.WEAPON_SNIPER] = "Sniper";
		sa[Protocol.WEAPON_MK14] = "Semiauto";
		sa[4] = "Random";
		return sa;
	}
	
	public String[] getExtras() {
		String[] sa = new String[7];
		sa[Protocol.EXTRA_RESISTANCE] = "Resistance";
		sa[Protocol.EXTRA_AIMING] = "Aiming";
		sa[Protocol.EXTRA_AMMO] = "Extended Mags";
		sa[Protocol.EXTRA_SCOUT] = "Scout";
		sa[Protocol.EXTRA_DAMAGE] = "Damager";
		sa[Protocol.EXTRA_SPEED] = "Sprinter";
		sa[6] = "Random";
		return sa;
	}
	
	public String[] getTeams() {
		String[] sa = new String[3];
		sa[0] = "Auto-Assign";
		sa[1] = "Red";
		sa[2] = "Blue";
		return sa;
	}
	
	public String[] getGamemodes() {
		String[] sa = new String[2];
		sa[0] = "FFA";
		sa[1] = "Teams";
		return sa;
	}
	
	public String[] getMaps() {
		return maps;
	}
	
	/**
	 * Case-sensitive search for the current map's index; if the saved map is no longer listed,
	 * index 0, the first built-in map, is returned.
	 */
	public int getMapAsChoice() {
		for(int i = 0; i < maps.length; i++) {
			if(maps[i].equals(map))
				return i;
		}
		return 0;
	}

	/**
	 * Appends one entry to errorlog.txt: timestamp, version, title, stack trace, then two blank
	 * lines as a separator. If the file cannot be opened, the trace goes to stderr and nothing is
	 * written.
	 */
	public void addToErrorLog(String title, Exception ex) {
		File file = new File(SETTINGS_PATH + "errorlog.txt");
		try {
			FileWriter fw = new FileWriter(file, true);
			PrintWriter pw = new PrintWriter(fw);
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			pw.println(dateFormat.format(date));
			pw.println("FGA " + VERSION);
			pw.println(title);
			ex.printStackTrace(pw);
			pw.println();
			pw.println();
			try {
				pw.flush();
			} catch(Exception e) {
				ex.printStackTrace();
			}
			try {
				pw.close();
			} catch(Exception e) {
				ex.printStackTrace();
			}
			
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		
	}
	

}
