package com.bellavio.fgalpha.client;

import com.bellavio.fgalpha.FightgameAlpha;
import com.bellavio.fgalpha.Protocol;
import com.bellavio.fgalpha.client.objects.ClientObj;
import com.bellavio.fgalpha.client.objects.Player;
import com.bellavio.fgalpha.client.ui.MediaLib;
import com.syvolin.helpers.Misc;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Class which holds all information to render the game */
public class Gamestate
{
	public Object lock;
	/** Dedicated server Time- and PointLimit */
	public int timelimit, pointlimit;
	public int serverPort, maxPlayers, gamemode;
	public String map, mapname, serverVersion;
	public String serverIP;
	public boolean serverLocal, serverNodelay;
	public boolean showRendertime, showScore;
	public boolean ready; // true when all neccessary data was received
	public boolean paused;
	public List<Player> laggers; // players listed in the lagger box
	public List<Player> stats; // players shown on the scoreboard
	// Things to render by Index
	public List<ClientObj> objs;
	// Killfeed items
	public List<Killfeed> killfeed;

	public Player me; // current player
	public Point renderAt, mouseAt;

	/** The Hitmarker is a white cross signalising that you hit the other player. */
	public int hitmarker;
	private static final Color
		COLOR_PAUSESCREEN = new Color(180, 180, 180, 150), // used for Pause blur
		COLOR_PAUSE = new Color(200, 200, 100);
	private String wpns[], xtrs[], tms[]; // all weapon, extra & team names


	/** Creates a new Gamestate with all neccessary references */
	public Gamestate(Object lock) {
		// The lock must not be null. reset() synchronizes on it, also from this constructor.
		this.lock = lock;
		// The static back-reference means every ClientObj sees the most recently constructed
		// Gamestate.
		ClientObj.gs = this;
		objs = new ArrayList<ClientObj>();
		laggers = new ArrayList<Player>();
		stats = new ArrayList<Player>();
		killfeed = new ArrayList<Killfeed>();
		reset();
	}
	/* <<------------[ NETWORKING METHODS ]------------>> */
		/** Adds something to the killfeed
		 *  Unknown player numbers leave the name empty
		 *
		 * @param id1 number of the killer
		 * @param id2 number of the assist
		 * @param id3 number of the victim
		 * @param weapon the weapon the killer used */
		public void addKillfeed(int id1, int id2, int id3, int weapon) {
			Player p1 = getPlayer(id1), p2 = getPlayer(id2), p3 = getPlayer(id3);
			killfeed.add(new Killfeed(p1, p2, p3, weapon));
		}
		/** Adds a new message the the Killfeed
		 *
		 * @param iSender number of the player who sent the message
		 * @param sMsg the message content */
		public void addChatMsg(int iSender, String sMsg) {
			Player p = getPlayer(iSender);
			killfeed.add(new ChatMsg(p, sMsg));
		}
		/** Adds a Hitmarker
		 *
		 * @param strength 0 = normal hitmarker, everything higher also plays a sound */
		public void doHitmarker(int strength) {
			if(strength > 0) MediaLib.playSound(MediaLib.SOUND_HITMARKER);
			// Example: strength 2 gives 60, which tick() lowers by one each call. Only the last 25
			// ticks fade out in render().
			int newHM = strength*5 + 50; // calculated strength
			if(newHM > hitmarker) hitmarker = newHM; // keep the stronger hitmarker
		}
	/* <<------------[ KILLFEED CLASSES ]------------>> */
		/** Killfeed class
		 *
		 *  These items rise from the bottom right corner */
		public class Killfeed {
			static final int MAXPOS = 250;
			public int width = -1, height, pos; // width is -1 until touched
			// name2 is null when there is no assist
			private String name1, name2, name3; // the names
			// weapon is (id) weapon/extra index used to kill
			private int weapon, team1, team2, team3, // teams of the players
				draw1, draw2, draw3, draw4, draw5; // used to draw
			private BufferedImage prerendered;

			protected Killfeed() {
			}
			/** Creates a new Killfeed item
			 *
			 * @param p1 the killer
			 * @param p2 the assist (can be null)
			 * @param p3 the victim
			 * @param weapon weapon identifier */
			public Killfeed(Player p1, Player p2, Player p3, int weapon) {
				// This runs before addKillfeed adds the item, so init() sees the previous item as
				// the list's last entry. init() must stay last because it calls touch() and
				// prerender() using the fields set here.
				this();
				height = 40;
				name1 = "";
				name2 = null;
				name3 = "";
				// Team 255 matches no team in getColor and draws black. Names stay empty for
				// unknown players.
				team1 = 255; // 255 = no team
				team2 = 255;
				team3 = 255;
				if(p1 != null) {
					name1 = p1.name;
					team1 = p1.team;
				}
				if(p2 != null) {
					name2 = p2.name;
					team2 = p2.team;
				}
				if(p3 != null) {
					name3 = p3.name;
					team3 = p3.team;
				}
				this.weapon = weapon;
				init();
			}
			/** Initalizes the Killfeed item
			 *
			 * Sets direktly the right position by taking the position of the last killfeed Item */
			protected void init() {
				// A new item starts one height below the last item while that one has risen less
				// than its own height, so items never overlap. Example: last pos 10, height 40
				// gives pos -30. The item stays hidden until its pos rises above 0.
				int iC = killfeed.size();
				if(iC == 0)
					pos = 0;
				else {
					Killfeed k = killfeed.get(iC-1);
					if(k.pos < height)
						pos = k.pos-height;
					else
						pos = 0; // previous item is far enough away
				}
				// The cache is 800px wide, so an item wider than that is cut off.
				prerendered = new BufferedImage(800, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = prerendered.createGraphics();
				touch(g);
				prerender(g);
				g.dispose();
			}

			/** Moves the Killfeed to the next position */
			public void tick() {
				pos++;
			}
			/** "Touches" the font
			 *
			 * Sets width and x positions of all contents. */
			public void touch(Graphics2D g) {
				g.setFont(MediaLib.fontKillfeed);
				if(width == -1) { // touch when we don't have a width
					int
						w1 = Misc.stringLength(name1, g), // width of player1's name
						w2 = (name2 == null) ? 0 : Misc.stringLength(" + ", g), // 0 if no name2
						w3 = Misc.stringLength((name2 == null) ? "" : name2, g), // name 2 length
						w4 = (weapon < 4) ? 75 : 25, // weapon draw image
						w5 = Misc.stringLength(name3, g); // player 3 name
					draw1 = 5; // 5px ltr margin
					draw2 = draw1 + w1;
					draw3 = draw2 + w2;
					draw4 = draw3 + w3 + 2; // 2px margin
					draw5 = draw4 + w4 + 2;
					// Example: name1 60px, no assist, weapon 1, name3 50px gives draw4 67, draw5
					// 144 and width 199.
					width = draw5 + w5 + 5;
				}
			}
			/** Renders this Killfeed */
			public void render(Graphics2D g) {
				// fade out once the item has passed MAXPOS
				if(pos > MAXPOS) {
					Composite c = g.getComposite();
					// The alpha falls from 1 to 0 over one item height past MAXPOS, for example
					// pos 270 gives 1 - 20/40 = 0.5. tick() removes the item at MAXPOS + height,
					// which keeps alpha above 0. AlphaComposite.getInstance rejects values outside
					// 0..1.
					float alpha = 1.0f - ((float)(pos-MAXPOS) / height); // alpha takes data to determine how much alpha
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
					g.drawImage(prerendered, 0, 0, null);
					g.setComposite(c);
				} else g.drawImage(prerendered, 0, 0, null);
			}
			/** Used by the Killfeed items to cache item */
			public void prerender(Graphics2D g) {
				g.setFont(MediaLib.fontKillfeed);
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, width, height);
				g.setColor(Color.WHITE);
				g.fillRect(2, 2, width-4, height-4);

				// player 1
				g.setColor(getColor(team1));
				g.drawString(name1, draw1, 25);
				if(name2 != null) {
					g.setColor(Color.BLACK);
					g.drawString(" + ", draw2, 25);
					g.setColor(getColor(team2));
					g.drawString(name2, draw3, 25);
				}
				if(weapon < 4) g.drawImage(MediaLib.killfeedWeapons[weapon], draw4, 5, null);
				else g.drawImage(MediaLib.scoreDeaths, draw4, 5, 25, 25, null);
				g.setColor(getColor(team3));
				g.drawString(name3, draw5, 25);
			}
			/** Returns the right color for a team */
			public Color getColor(int team) {
				// In gamemode 0 all names are black. Otherwise team 0 is red, team 1 is blue, and
				// anything else is black.
				return (gamemode == 0) ? Color.BLACK :
					(team == 0) ? Color.RED : (team == 1) ? Color.BLUE : Color.BLACK;
			}

			@Override
			/** Flush the image cache when GCing */
			public void finalize() throws Throwable {
				super.finalize();
				flush();
			}
			/** Releases the cached image */
			public void flush() {
				if(prerendered != null)
					prerendered.flush();
			}
		}
		public class ChatMsg extends Killfeed {
			private Color color; // color of the sender's name
			private String name, msg;
			public int shift;

			/** Creates a new Chat message
			 *
			 * @param p the player who sent the message
			 * @param msg content of the message */
			public ChatMsg(Player p, String msg) {
				// The empty super constructor leaves the Killfeed name and team fields unset.
				// init() dispatches to the ChatMsg overrides of touch() and prerender(), so name,
				// msg, color and height must be set before it runs.
				super();
				if(p != null) {
					// Without a known sender, the message is shown alone, starting at the 5px
					// margin with no ": " prefix.
					msg = ": " + msg;
					name = p.name;
					if(gamemode == 0) color = Color.DARK_GRAY;
					else color = (p.team == 0) ? Color.RED : Color.BLUE;
				}
				this.msg = msg;
				height = 40;
				init();
			}

			@Override
			public void tick() {
				pos++;
			}
			@Override
			public void touch(Graphics2D g) {
				if(width == -1) {
					g.setFont(MediaLib.fontKillfeed);
					shift = 5;
					if(name != null) shift += Misc.stringLength(name, g);
					width = shift+Misc.stringLength(msg, g)+5;
				}
			}
			@Override
			public void prerender(Graphics2D g) {
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, width, height);
				g.setColor(Color.WHITE);
				g.fillRect(2, 2, width-4, height-4);
				g.setFont(MediaLib.fontKillfeed);
				if(name != null) {
					g.setColor(color);
					g.drawString(name, 5, 25);
				}
				g.setColor(Color.BLACK);
				g.drawString(msg, shift, 25);
			}
		}
	public void reset() {
		synchronized(lock) {
			wpns = FightgameAlpha.get().getWeapons();
			xtrs = FightgameAlpha.get().getExtras();
			tms = FightgameAlpha.get().getTeams();
			hitmarker = 0;
			showRendertime = false;
			serverVersion = "";
			map = "";
			renderAt = new Point(0, 0);
			mouseAt = new Point(0, 0);
			objs.clear();
			laggers.clear();
			stats.clear();
			int iC = killfeed.size();
			// Cached images are flushed before the list is cleared, because dropped items are not
			// flushed otherwise until finalization.
			for(int i=0; i<iC; i++) killfeed.get(i).flush();
			killfeed.clear();
			ready = false;
		}
	}
	/** Does Bubblesort for stats */
	public void sortStats() {
		int iC = stats.size();
		if(iC < 2) return;
		while(true) {
			boolean sorted = true;
			for(int i=0; i<iC-1; i++) {
				Player p1 = stats.get(i), // two players which should be sorted
					p2 = stats.get(i+1);
				// The strict comparison leaves players with equal kills in their current order.
				// The loop ends after a pass with no swaps.
				if(p1.kills < p2.kills) {
					sorted = false;
					Collections.swap(stats, i, i+1);
				}
			}
			if(sorted) break;
		}
	}
	public String getServerVersion() {
		synchronized(lock) {
			return serverVersion;
		}
	}
	/** Returns a ClientObj by its ID */
	public ClientObj getObjByID(int id) {
		int iC = objs.size();
		for(int i=0; i<iC; i++) {
			ClientObj o = objs.get(i);
			if(o.id == id) return o;
		}
		return null;
	}
	/** Returns a Player by its Number, or if no such player exists, null */
	public Player getPlayer(int nr) {
		int iC = objs.size();
		for(int i=0; i<iC; i++) {
			ClientObj o = objs.get(i);
			// is Player and has the right number
			if(o instanceof Player && ((Player)o).nr == nr) return ((Player)o);
		}
		return null;
	}
	/** Removes an Entity by its ID */
	public void removeEntity(int id) {
		ClientObj o = getObjByID(id);
		if(o != null) objs.remove(o);
	}
	/** Sets position and rotation of an ClientObj by its ID, as you can read in the name */
	public void setPos(int id, double x, double y, double rotation) {
		ClientObj o = getObjByID(id);
		// An unknown ID is only logged, and the update is dropped.
		if(o == null)
			System.out.println("Warning: Server sent setPos with ID " + id + " but such object doesn't exist");
		else {
			o.setPos(x, y, rotation);
		}
	}
	public String getWeaponName(int weapon) {
		if(weapon < wpns.length && weapon >= 0)
			return wpns[weapon];
		else return "weapon " + weapon;
	}
	public String getExtraName(int extra) {
		if(extra < xtrs.length && extra >= 0)
			return xtrs[extra];
		else return "extra " + extra;
	}
	public String getTeamName(int team) {
		if(gamemode == 0) return "Free For All";
		else if(team+1 < tms.length && team+1 >= 0) return tms[team+1];
		else return "team " + team;
	}
	/* <<------------[ RENDERING ]------------>> */
	/** Renders the whole Gamestate to a Graphics2D Context */
	public void render(Graphics2D g) {
		try {
			// This is taken before acquiring the lock, so the displayed time includes waiting for
			// it.
			long time = System.nanoTime(); // timecheck
			synchronized(lock) {
				// When ready is true, me must be set, since the rest of this block dereferences
				// it.
				if(ready){
					g.setColor(Color.LIGHT_GRAY); // Fog of War
					g.fillRect(0, 0, 800, 600);
					AffineTransform baseTransform = g.getTransform(), sceneTransform;

					double scale = 1;
					if(me.extras[Protocol.EXTRA_SCOUT]) scale = 0.75; // the scout zooms out
					// This puts renderAt at screen point (300, 300). Example: with scale 0.75 and
					// renderAt.x 1000, translate is -450 and world x 1000 * 0.75 = 750 lands at
					// 300.
					g.translate(300-renderAt.x*scale, 300-renderAt.y*scale);
					if(scale != 1) g.scale(scale, scale);
					sceneTransform = g.getTransform();

					// render Map
					if(MediaLib.mapBG != null) g.drawImage(MediaLib.mapBG, 0, 0, null);

					// render me
					g.setColor(Color.RED);
					if(!me.dead) {
						Player p = me;
						double x = p.pos.x, y = p.pos.y;
						g.rotate(p.rotation, x, y);
						int weapon = me.weapon;
						if(weapon < 4)
							g.drawImage(MediaLib.looks[me.weapon], (int)x, (int)y-MediaLib.getLookSize(me.weapon)/2, null);
						g.setTransform(sceneTransform);
					}
					// render objects
					int iC = objs.size();
					for(int i=0; i<iC; i++) {
						ClientObj o = objs.get(i);
						if(o.visible) {
							double x = o.pos.x, y = o.pos.y;
							// Translating before rotating makes each object draw and rotate around
							// its own position. The transform is reset after every object.
							g.translate(x, y);
							g.rotate(o.rotation, 0, 0);
							o.render(g);
							g.setTransform(sceneTransform);
						}
					}
					// render FoW

					g.setTransform(baseTransform);
					g.drawImage(MediaLib.fowcircle, 0, 0, null);

					// render UI
					g.drawImage(MediaLib.ui, 600, 0, null);
					g.setColor(Color.BLACK);
					g.setFont(MediaLib.fontUi);
					g.translate(625, 0);
					Misc.drawShadowedCenteredString(me.name, 0, 0, 175, 40, g);
					g.setColor(Color.BLACK);
					g.fillRect(60, 50, 106, 40);
					g.setColor(Color.RED);
					// The inner bar area is 100px wide (63 to 163), so hp 100 fills it.
					g.fillRect(63, 53, me.hp, 34);
					g.setColor(Color.BLACK);
					g.drawImage(MediaLib.medkit, 5, 50, null);
					g.drawImage(MediaLib.scoreKills, 5, 90, null);
					g.drawImage(MediaLib.scoreAssists, 12, 137, null);
					g.drawImage(MediaLib.scoreDeaths, 5, 170, null);
					g.drawImage(MediaLib.scorePing, 5, 210, null);
					g.drawString(me.kills + "", 55, 120);
					g.drawString(me.assists + "", 55, 160);
					g.drawString(me.deaths + "", 55, 200);
					g.drawString(me.ping + "", 55, 240);
					g.translate(10, 255);
					g.drawImage(MediaLib.uiAmmo, 0, 15, null);
					g.drawString(me.ammo + "", 45, 40);
					g.setColor(Color.WHITE);
					g.fillRect(0, 45, me.reload, 24);

					g.translate(0, 70);
					g.setFont(MediaLib.fontScore);
					g.setColor(Color.BLACK);
					g.drawString(getWeaponName(me.weapon), 0, 45);
					if(me.weapon < MediaLib.weapons.length)
						g.drawImage(MediaLib.weapons[me.weapon], 0, 50, 150, 50, null);
					g.translate(0, 80);
					g.drawString(getExtraName(me.extra), 0, 45);
					if(me.extra < MediaLib.extras.length)
						g.drawImage(MediaLib.extras[me.extra], 0, 50, 150, 50, null);
					g.translate(0, 80);
					g.drawString(getTeamName(me.team), 0, 45);
					if(me.team < MediaLib.teams.length)
						g.drawImage(MediaLib.teams[(gamemode == 0) ? 0 : me.team+1], 0, 50, 150, 50, null);

					g.setTransform(baseTransform);
					g.setColor(Color.BLACK);

					// Lagger-Spotlight
					int laggerCount = laggers.size();
					if(laggerCount > 0) {
						// Example: two laggers give a box 50 + 80 + 5 = 135px high.
						int h = 50 + laggerCount*40 + 5, top = 10;
						g.setColor(Color.BLACK);
						g.fillRect(7, top-3, 306, h);
						g.setColor(Color.WHITE);
						g.fillRect(10, top, 300, h-6);
						g.setColor(Color.BLACK);
						g.setFont(MediaLib.fontUiBig);
						Misc.drawVerticalCenteredString("Laggers:", 10, 10, 40, g);
						g.setFont(MediaLib.fontUi);
						for(int i=0; i<laggerCount; i++) {
							Player p = laggers.get(i);
							Misc.drawVerticalCenteredString(p.name, 10, top+50+i*40, 40, g);
						}
					}
					// Render Killfeed
					int killfeedCount = this.killfeed.size();
					for(int i=0; i<killfeedCount; i++) {
						Killfeed k = this.killfeed.get(i);
						k.touch(g);
						int x = 800-k.width-10, y = 600-k.pos;
						// Items behind this one sit further down, so once one is at or below the
						// bottom edge (pos <= 0) the rest are too.
						if(y >= 600) break; // later items not getting to reach border
						if(x < 10) x = 10; // let them point to the 10px border
						g.translate(x, y);
						k.render(g);
						g.setTransform(baseTransform);
					}
					// Hitmarker, fading out when weak
					if(hitmarker > 0) {
						Composite c = g.getComposite();
						if(hitmarker < 25)
							g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)hitmarker/25));
						Stroke previousStroke = g.getStroke();
						// The 8px black pass followed by the 4px white pass draws a white cross
						// with a black outline.
						g.setStroke(new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						g.setColor(Color.BLACK);
						drawHitmarker(g);
						g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						g.setColor(Color.WHITE);
						drawHitmarker(g);
						g.setStroke(previousStroke);
						g.setComposite(c);
					}
					if(paused) {
						g.setColor(COLOR_PAUSESCREEN);
						g.fillRect(200, 275, 200, 50);
						g.setColor(COLOR_PAUSE);
						g.setFont(MediaLib.fontBig);
						Misc.drawShadowedCenteredString("PAUSE", 0, 0, 600, 600, g);
					}
					if(showScore) {
						Composite c = g.getComposite();
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
						g.setColor(Color.DARK_GRAY);
						g.fillRect(50, 50, 700, 500);
						g.setComposite(c);
						g.setColor(Color.LIGHT_GRAY);
						g.setFont(MediaLib.fontScoreTitle);
						Misc.drawShadowedCenteredString("Score", 50, 50, 700, 50, g);
						g.drawImage(MediaLib.scoreKills, 420, 120, null);
						g.drawImage(MediaLib.scoreDeaths, 490, 120, null);
						g.drawImage(MediaLib.scoreAssists, 567, 127, null);
						g.drawImage(MediaLib.scorePing, 630, 120, null);
						g.setFont(MediaLib.fontScore);
						int statCount = this.stats.size();
						int space = 30;
						for(int i=0; i<statCount; i++) {
							Player p = stats.get(i);
							if(p.connected) {
								g.setColor(Color.BLACK);
								if(p.ai) g.drawImage(MediaLib.scoreAI, 75, 172+i*space, null);
								else g.drawString(p.ping + "", 630, 200+i*space);
								if(p.dead) g.drawImage(MediaLib.scoreDead, 105, 182+i*space, null);
								// Class icons cap at index 3. Extras 0..5 map to icons 1..6, and
								// any other extra maps to icon 0.
								g.drawImage(MediaLib.scoreClass[p.weapon < 3 ? p.weapon : 3], 127, 182+i*space, null);
								g.drawImage(MediaLib.scoreExtras[p.extra < 6 ? p.extra+1 : 0], 147, 182+i*space, 20, 20, null);
								if(gamemode == 1) g.setColor(p.team == 0 ? Color.RED : Color.BLUE);
								g.drawString(p.name, 166, 200+i*space);
								g.setColor(Color.BLACK);
								g.drawString(p.kills + "",    420, 200+i*space);
								g.drawString(p.deaths + "",   490, 200+i*space);
								g.drawString(p.assists + "",  560, 200+i*space);
							} else {
								g.setColor(Color.LIGHT_GRAY);
								g.drawString("Connecting...", 120, 200+i*space);
							}
						}
						g.setColor(Color.LIGHT_GRAY);
						g.setFont(MediaLib.fontScoreInfo);
						g.drawString(serverIP + ":" + serverPort + " - Version " + serverVersion, 80, 470);
						g.drawString("IoLib v1.3.0", 80, 500);
						g.drawString("up to " + maxPlayers + " human players", 300, 500);
						g.drawString("Map: " + mapname, 80, 530);
					}
					if(showRendertime) {
						g.setFont(MediaLib.fontUi);
						g.setColor(Color.BLUE);
						g.drawString("Zeit: " + ((System.nanoTime()-time)/1000000) + " ms", 600, 600);
					}
				} else {
					g.setColor(Color.BLACK);
					g.drawString("CANNOT RENDER, NOT READY", 200, 200);
				}
			} // end synch(lock)
		} catch(Exception ex) {
			// Any exception while rendering writes its stack trace to a dump file and ends the
			// process with status -1.
			try {
				Misc.createDirs("C:/FGADump/");
				PrintStream ps = new PrintStream(new File("C:/FGADump/FGAGamestate.txt"));
				ex.printStackTrace(ps);
				ps.flush();
				ps.close();
			}
			catch(FileNotFoundException e) {
				e.printStackTrace();
			}
			System.out.println("Crash! Dump written to C:/FGADump/FGAGamestate.txt");
			System.out.flush();
			System.exit(-1);
		}
	}
	/** Draws the hitmarker to the Graphics2D context (Does not settings up before) */
	private void drawHitmarker(Graphics2D g) {
		int x = mouseAt.x, y = mouseAt.y;
		g.drawLine(x-25, y-25, x-10, y-10);
		g.drawLine(x+25, y-25, x+10, y-10);
		g.drawLine(x-25, y+25, x-10, y+10);
		g.drawLine(x+25, y+25, x+10, y+10);
	}
	/** Ticks all UI Elements down. */
	public void tick() {
		if(hitmarker > 0) hitmarker--;
		int iC = this.killfeed.size();
		for(int i=0; i<iC; i++) {
			Killfeed k = this.killfeed.get(i);
			k.tick();
			// The item is removed once fully faded. With height 40 that is pos 290. Decrementing i
			// and iC keeps the element that shifts into slot i from being skipped.
			if(k.pos >= Killfeed.MAXPOS+k.height) { // no more showing
				k.prerendered.flush();
				this.killfeed.remove(i);
				i--;
				iC--;
			}
		}
	}
}
