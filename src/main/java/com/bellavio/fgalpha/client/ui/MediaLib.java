package com.bellavio.fgalpha.client.ui;

import com.bellavio.fgalpha.FightgameAlpha;
import com.bellavio.fgalpha.Protocol;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.audio.SmallSound;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * This container loads and stores all files necessary for the game
 *
 */
public class MediaLib {

	//the BASE_VOLUME of the sounds

	final private static float BASE_VOL = 1.0f;

	//all ui elements shouldn't need any explanation.
	public static BufferedImage mapBG;
	public static BufferedImage fowcircle;
	public static BufferedImage mmBG;
	public static BufferedImage bullet;
	public static BufferedImage medkit;
	public static BufferedImage scoreDeaths;
	public static BufferedImage scoreAssists;
	public static BufferedImage scoreKills;
	public static BufferedImage scorePing;
	public static BufferedImage scoreDead;
	public static BufferedImage scoreAI;
	public static BufferedImage title;
	public static BufferedImage icon;
	public static BufferedImage icon2;
	public static BufferedImage crosshair; //default crosshair
	public static BufferedImage ui;
	public static BufferedImage uiAmmo;
	public static BufferedImage weapons[];
	public static BufferedImage extras[];
	public static BufferedImage teams[];
	public static BufferedImage[] looks;
	public static BufferedImage scoreClass[];
	public static BufferedImage team[];
	public static BufferedImage scoreExtras[];
	public static BufferedImage killfeedWeapons[];
	public static BufferedImage[][] objects;

	public static Font fontScoreTitle;
	public static Font fontScore, fontScoreInfo;
	public static Font fontUi, fontUiBig, fontPlayer;
	public static Font font1, fontInput, fontBig;
	public static Font fontInfo;
	public static Font fontKillfeed;

	/**
	 * Guards the official server fields and newUpdateName for the two network threads and
	 * checkDisplayUpdate.
	 */
	public static Object lock = new Object();

	//represents the official server ip and port
	public static String officialIP;
	public static String newUpdateName;
	public static int officialPort;
	public static boolean officialDone; //if its done loading
	public static boolean officialOffline; //if the server is offline

	public static boolean loaded = false;

	//sounds
	private static SmallSound[] sounds;

	/**
	 * Each constant is an index into soundnames and into sounds. Adding a sound needs both a
	 * constant and a name at the matching position.
	 */
	public final static int
			SOUND_SILENCE = 0,
	//FLYING sounds
	SOUND_BULLET_FLY = 1,
			//reload sounds
	SOUND_RELOAD_ASSAULT = 2,
			SOUND_RELOAD_SHOTGUN = 3,
			SOUND_RELOAD_SNIPER = 4,
			SOUND_RELOAD_MK14 = 5,
			//SHOT sounds
	SOUND_SHOT_ASSAULT = 6,
			SOUND_SHOT_ASSAULT2 = 7,
			SOUND_SHOT_SHOTGUN = 8,
			SOUND_SHOT_SNIPER = 9,
			SOUND_SHOT_MK14 = 10,
			//SHELL sounds
	SOUND_ASSAULTSHELL = 11,
			SOUND_SHOTGUNSHELL = 12,
			SOUND_SNIPERSHELL = 13,
			SOUND_MK14SHELL = 14,
			//IMPACT sounds (bullet impacts on objects)
	SOUND_IMPACT_FLESH1 = 15,
			SOUND_IMPACT_FLESH2 = 16,
			SOUND_IMPACT_FLESH3 = 17,
			SOUND_IMPACT_FLESH4 = 18,
			SOUND_IMPACT_WALL1 = 19,
			SOUND_IMPACT_WALL2 = 20,
			SOUND_IMPACT_WALL3 = 21,
			SOUND_IMPACT_WALL4 = 22,
			//random sounds
	SOUND_PICKUP = 23,
			SOUND_CHAT = 24,
			SOUND_HITMARKER = 25,
			SOUND_UPDATE = 26;

	//an array of all the sound file names (without .wav).
	private static final String[] soundnames = {
			"silence",
			"weapons/bullet_fly", //SOUND_BULLET_FLY
			"weapons/reload_assault", //SOUND_RELOAD_ASSAULT
			"weapons/reload_shotgun", //SOUND_RELOAD_SHOTGUN
			"weapons/reload_sniper", //SOUND_RELOAD_SNIPER
			"weapons/reload_mk14", //SOUND_RELOAD_MK14
			"weapons/assault1", //SOUND_SHOT_ASSAULT
			"weapons/assault2", //SOUND_SHOT_ASSAULT2
			"weapons/shotgun", //SOUND_SHOT_SHOTGUN
			"weapons/sniper", //SOUND_SHOT_SNIPER
			"weapons/mk14", //SOUND_SHOT_MK14
			"weapons/shells_assault", //SOUND_ASSAULTSHELL
			"weapons/shells_shotgun", //SOUND_SHOTGUNSHELL
			"weapons/shells_sniper", //SOUND_SNIPERSHELL
			"weapons/shells_mk14", //SOUND_MK14SHELL
			"impact/flesh1", //SOUND_IMPACT_FLESH1
			"impact/flesh2", //SOUND_IMPACT_FLESH2
			"impact/flesh3", //SOUND_IMPACT_FLESH3
			"impact/flesh4", //SOUND_IMPACT_FLESH4
			"impact/wall1", //SOUND_IMPACT_WALL1
			"impact/wall2", //SOUND_IMPACT_WALL2
			"impact/wall3", //SOUND_IMPACT_WALL3
			"impact/wall4", //SOUND_IMPACT_WALL4
			"pickup", //SOUND_PICKUP
			"chat", //SOUND_CHAT
			"hitmarker", //SOUND_HITMARKER
			"update", //SOUND_UPDATE
	};

	/**
	 * Playback needs both flags set.
	 */
	public static boolean playSound = true; //should the player hear sounds?
	public static boolean playSoundIngame = true; //false while the menu covers the game

	/**
	 * Preloads important images
	 */
	public static void loadImportant() {
		// These are loaded separately from load(), before it runs.
		icon = Misc.loadImage("/res/icon.png");
		font1 = new Font("Verdana", Font.BOLD, 25);
	}

	/**
	 * Resolves the official server IP and port
	 */
	private static void startOfficialServerLoadThread() {

		/**
		 * Server IP Thread
		 */
		new Thread(new Runnable() {
			public void run() {
				// If there is no line (null), nothing is set and officialDone stays false.
				String official = Misc.getFirstLine("http://fgalpha.example/serverip.txt");
				if (official != null) {
					int pat = official.indexOf(":");
					synchronized (lock) {
						// Without a colon, DEFAULT_PORT is used. "host:1234" gives IP "host" and
						// port 1234.
						if (pat == -1) {
							officialPort = FightgameAlpha.DEFAULT_PORT;
							officialIP = official;
						} else {
							officialIP = official.substring(0, pat);
							officialPort = Misc.getAsInt(official.substring(pat + 1));
						}
						officialDone = true;
						// The literal "offline" still marks loading as done, but flags the server
						// as offline.
						if (officialIP.equals("offline"))
							officialOffline = true;
						// This callback runs while holding lock.
						UserInterface.get().onOfficialServerLoaded();
					}
				}
			}
		}, "Read official server").start();

		/**
		 * Update Thread
		 */
		if (FightgameAlpha.get().shouldCheckForUpdates())
			new Thread(new Runnable() {
				public void run() {
					String official = Misc.getFirstLine("http://fgalpha.example/update.txt");
					if (official != null) {
						String[] tokens = official.split("\t");
						synchronized (lock) {
							// Only a line of the form "fgaupdate", tab, name (at least two
							// tab-separated fields) is accepted. Anything else is ignored.
							if (tokens.length >= 2 && tokens[0].equals("fgaupdate")) {
								FightgameAlpha.get().onUpdateChecked();
								newUpdateName = tokens[1];
								checkDisplayUpdate();
							}
						}
					}
				}
			}, "Update check").start();
	}

	/**
	 * Called from both the update thread and the end of load(). Whichever finishes second sees
	 * both conditions met. A name equal to VERSION is not reported.
	 */
	private static void checkDisplayUpdate() {
		synchronized (lock) {
			if (newUpdateName != null && !newUpdateName.equals(FightgameAlpha.VERSION) && loaded) {
				System.out.println("new version! " + newUpdateName);
				UserInterface.get().onUpdateFound();
			}
		}

	}

	/**
	 * Loads all other files
	 */
	public static void load() {
		//get the official server from serverip.txt
		startOfficialServerLoadThread();

		//images
		icon2 = Misc.loadImage("/res/icon2.png");
		title = Misc.loadImage("/res/client/menuicons/title.png");
		mmBG = Misc.loadImage("/res/client/mmbg.jpg");
		ui = Misc.loadImage("/res/client/ui.png");
		bullet = Misc.loadImage("/res/client/ui_ammo.png");
		uiAmmo = Misc.loadImage("/res/client/ui_ammo.png");
		medkit = Misc.loadImage("/res/client/map/medkit.png");
		fowcircle = Misc.loadImage("/res/client/fowcircle.png");
		scoreKills = Misc.loadImage("/res/client/score/kills.png");
		scoreDeaths = Misc.loadImage("/res/client/score/deaths.png");
		scoreAssists = Misc.loadImage("/res/client/score/assists.png");
		scorePing = Misc.loadImage("/res/client/score/extra_firepower.png");
		scoreDead = Misc.loadImage("/res/client/score/dead.png");
		scoreAI = Misc.loadImage("/res/client/score/ai.png");
		scoreExtras = Misc.loadImages("/res/client/score/extras.png", 7, 1);
		killfeedWeapons = Misc.loadImages("/res/client/score/killfeed_weapons.png", 1, 4);

		crosshair = Misc.loadImage("/res/client/crosshair.png");

		scoreClass = new BufferedImage[5];
		scoreClass[0] = Misc.loadImage("/res/client/score/assault.png");
		scoreClass[1] = Misc.loadImage("/res/client/score/shotgun.png");
		scoreClass[2] = Misc.loadImage("/res/client/score/sniper.png");
		scoreClass[3] = Misc.loadImage("/res/client/score/mk14.png");
		scoreClass[4] = Misc.loadImage("/res/client/score/unknown.png");

		// Player indexes the first dimension with values up to 11, and the second with 0, 1 and 7.
		objects = Misc.loadImages2("/res/client/map/objects.png", 12, 8);

		weapons = new BufferedImage[4];
		weapons[0] = Misc.loadImage("/res/client/menuicons/weapon1.png");
		weapons[1] = Misc.loadImage("/res/client/menuicons/weapon2.png");
		weapons[2] = Misc.loadImage("/res/client/menuicons/weapon3.png");
		weapons[3] = Misc.loadImage("/res/client/menuicons/weapon4.png");

		teams = new BufferedImage[3];
		teams[0] = Misc.loadImage("/res/client/menuicons/random.png");
		teams[1] = Misc.loadImage("/res/client/menuicons/red.png");
		teams[2] = Misc.loadImage("/res/client/menuicons/blue.png");

		extras = new BufferedImage[6];
		extras[0] = Misc.loadImage("/res/client/menuicons/extra1.png");
		extras[1] = Misc.loadImage("/res/client/menuicons/extra2.png");
		extras[2] = Misc.loadImage("/res/client/menuicons/extra3.png");
		extras[3] = Misc.loadImage("/res/client/menuicons/extra4.png");
		extras[4] = Misc.loadImage("/res/client/menuicons/extra5.png");
		extras[5] = Misc.loadImage("/res/client/menuicons/extra6.png");

		looks = new BufferedImage[4];
		looks[0] = Misc.loadImage("/res/client/map/look_assault.png");
		looks[1] = Misc.loadImage("/res/client/map/look_shotgun.png");
		looks[2] = Misc.loadImage("/res/client/map/look_sniper.png");
		looks[3] = Misc.loadImage("/res/client/map/look_mk14.png");

		team = new BufferedImage[2];
		team[0] = Misc.loadImage("/res/client/map/team1.png");
		team[1] = Misc.loadImage("/res/client/map/team2.png");

		//replace pixel colors in the objects
		Image img = objects[0][0];
		// A replaced copy is made first and only then is the old image flushed. Magenta pixels
		// become dark grey.
		objects[0][0] = Misc.getReplacedColorInstance(img, new Color(255, 0, 255).getRGB(), new Color(30, 30, 30).getRGB());
		img.flush();
		img = objects[0][1];
		objects[0][1] = Misc.getReplacedColorInstance(img, new Color(255, 0, 255).getRGB(), new Color(30, 30, 30).getRGB());
		img.flush();

		//load sounds
		sounds = new SmallSound[soundnames.length];
		// playSound skips slots left null.
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = SmallSound.load("/res/client/sound/" + soundnames[i] + ".wav");
		}

		//fonts
		fontScoreTitle = new Font("Verdana", Font.BOLD, 40);
		fontScore = new Font("Verdana", Font.PLAIN, 20);
		fontScoreInfo = new Font("Verdana", Font.ITALIC, 18);
		fontUi = new Font("Verdana", Font.PLAIN, 25);
		fontUiBig = new Font("Verdana", Font.BOLD, 32);
		fontPlayer = new Font("Verdana", Font.PLAIN, 15);
		fontInput = new Font("Verdana", Font.PLAIN, 20);
		fontBig = new Font("Verdana", Font.BOLD, 40);
		fontInfo = new Font("Verdana", Font.BOLD | Font.ITALIC, 20);
		fontKillfeed = new Font("Verdana", Font.PLAIN, 20);

		//test play a sound
		playSound(SOUND_SILENCE);

		// Set only after every resource is loaded, then the update notice is rechecked.
		loaded = true;
		checkDisplayUpdate();
	}

	/**
	 * Destroy all loaded images if necessary
	 */
	public static void destroy() {
		// Only these images are flushed here.
		tryDestroy(mapBG);
		tryDestroy(fowcircle);
		tryDestroy(weapons);
		tryDestroy(looks);
	}

	private static void tryDestroy(Image img) {
		if (img != null)
			img.flush();
	}

	private static void tryDestroy(Image[] imgs) {
		if (imgs != null) {
			for (int i = 0; i < imgs.length; i++)
				tryDestroy(imgs[i]);
		}
	}

	/**
	 * Returns the look size for weapon `waffe`, or 0 for an unknown weapon.
	 */
	public static int getLookSize(int waffe) {
		// The weapon indices match the order of looks and scoreClass.
		switch (waffe) {
			case Protocol.WEAPON_ASSAULT:
				return 200;
			case Protocol.WEAPON_SHOTGUN:
				return 100;
			case Protocol.WEAPON_SNIPER:
				return 300;
			case Protocol.WEAPON_MK14:
				return 300;
			default:
				return 0;
		}
	}

	/**
	 * Plays the given sound with special settings
	 *
	 * @param sound   The sound constant, one from MediaLib.SOUND_*
	 * @param vol     The volume modifier
	 * @param balance The balance modifier
	 */
	public static void playSound(int sound, float vol, float balance) {
		// load() must have run first, because sounds is null until then. Out-of-range indices are
		// ignored.
		if (playSound && playSoundIngame && sound >= 0 && sound < sounds.length) {
			if (sounds[sound] != null)
				sounds[sound].play(BASE_VOL * vol, balance);
		}
	}

	/**
	 * Plays the given sound with normal volume and no balance shift/balance.
	 */
	public static void playSound(int sound) {
		// Same checks as the three-argument form, with BASE_VOL and centre balance.
		if (playSound && playSoundIngame && sound >= 0 && sound < sounds.length) {
			if (sounds[sound] != null)
				sounds[sound].play(BASE_VOL, 0f);
		}
	}

	/**
	 * Loads the map from the server/maps or maps directory
	 *
	 * @return Success?
	 */
	public static boolean loadMap(String map) {
		// The previous map is flushed before loading. The classpath is tried first, then the
		// relative maps directory. On failure mapBG is left null and false is returned.
		if (mapBG != null)
			mapBG.flush();
		mapBG = Misc.loadImage("/res/server/maps/" + map + ".png");
		if (mapBG == null)
			mapBG = Misc.loadImage("maps/" + map + ".png");

		if (mapBG != null)
			return true;
		return false;
	}
}
