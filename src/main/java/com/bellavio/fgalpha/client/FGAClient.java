/*
 * Runs the client end of a game session as a lock-guarded singleton. It opens a link to a server,
 * either over TCP through a Connecter or through crossed pipes to the in-process server. It then
 * sends a greeting followed by player input, and applies the server's messages to the shared
 * Gamestate. Progress moves through ConnectionState from CONNECTING to WAIT_FOR_GREETING to
 * PLAYING, and clientDisconnect returns it to NOT_CONNECTED. A ticker advances the game, counts
 * down a timeout that greetings and ping requests refill, and asks the UI to draw while playing;
 * the receive loop reads each message's fields before taking the shared lock.
 */
package com.bellavio.fgalpha.client;

import com.bellavio.fgalpha.FightgameAlpha;
import com.bellavio.fgalpha.Protocol;
import com.bellavio.fgalpha.client.objects.ClientObj;
import com.bellavio.fgalpha.client.objects.Player;
import com.bellavio.fgalpha.client.ui.MediaLib;
import com.bellavio.fgalpha.client.ui.UserInterface;
import com.bellavio.fgalpha.server.FGAServer;
import com.syvolin.helpers.DataHelper;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.Ticker;
import com.syvolin.helpers.network.Connecter;
import com.syvolin.helpers.network.Connection;
import com.syvolin.helpers.network.LocalConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FGAClient {
	/**
	 * Number of ticker runs allowed between connecting and the server's greeting; onConnect loads
	 * it, so a server that never greets is dropped with TIMEOUT after 750 runs.
	 */
	private static final int TIMEOUT_GREETING = 30*25;
	/**
	 * Reloaded on the greeting and on every ping request. No other message type refills it, so
	 * a server that never pings times out after 750 runs.
	 */
	private static final int TIMEOUT_MSGS = 30*25;

	/**
	 * Only CONNECTING, WAIT_FOR_GREETING and PLAYING count as an active session, and
	 * clientDisconnect tears down only from those three.
	 */
	enum ConnectionState {
		NOT_CONNECTED, CONNECTING, WAIT_FOR_GREETING, PLAYING, DISCONNECTING;
	}

	/**
	 * Shared with the rest of the game so the ticker, UI calls and the receive loop here do not
	 * change the Gamestate at the same time; Java monitors are reentrant, so the nested
	 * synchronized blocks in these methods can take it again.
	 */
	private final Object lock = FightgameAlpha.lock;
	
	private final Gamestate gs;
	private ConnectionState connectionState;
	private ClientConnection connection;
	private Connecter connecter;
	/**
	 * One buffer and stream shared by every msg builder: each writes its fields to dos and
	 * collects them with dh.doIt(), which is why the builders hold the lock while doing so.
	 */
	private DataHelper dh = new DataHelper();
	private DataOutputStream dos = dh.getStream();
	/**
	 * Ticker runs left before the server counts as timed out; counted down only in
	 * WAIT_FOR_GREETING and PLAYING.
	 */
	private int timeout;
	private Ticker ticker;

	/**
	 * Set from the start of connect or connectToSelf until clientDisconnect; it blocks a second
	 * connect and gates all of the ticker's work.
	 */
	private boolean running;

	/**
	 * Sent in the greeting, trimmed and placed in a 16-byte field; it starts as the computer name
	 * until setData replaces it.
	 */
	private String name;

	/**
	 * Team option: 0 asks for no team, and option N stands for game team N-1 in resendLoadout.
	 */
	private int team;

	/**
	 * Extra option: 0 to 5 picks one, any other value asks for a random extra in resendLoadout.
	 */
	private int extra;

	/**
	 * Weapon option: 0 to 3 picks one, any other value asks for a random weapon in resendLoadout.
	 */
	private int weapon;


	private static FGAClient inst;
	
	/**
	 * Creates the single client lazily on the first call; construction also starts the ticker.
	 */
	public static FGAClient get() {
		if(inst == null) {
			inst = new FGAClient();
		}
		return inst;
	}

	/**
	 * Builds the Gamestate around the shared lock and starts the ticker at once, so it runs before
	 * any connection; its body does nothing until running is set.
	 */
	private FGAClient() {
		synchronized(lock) {
			gs = new Gamestate(lock);
			name = Misc.getComputerName();
			connectionState = ConnectionState.NOT_CONNECTED;
			ticker = new Ticker("Client Ticker", 25, new Runnable() {

				@Override
				public void run() {
					try {
						synchronized(lock) {
							if(running) {
								gs.tick();
								// Example: with TIMEOUT_GREETING at 750, a greeting that arrives
								// after 400 runs finds 350 left, and the greeting then reloads
								// TIMEOUT_MSGS.
								if(connectionState==ConnectionState.WAIT_FOR_GREETING || connectionState==ConnectionState.PLAYING) {
									timeout--;
									if(timeout <= 0) {
										System.out.println("Server timed out");
										clientDisconnect(DisconnectReason.TIMEOUT);
									}
									if(connectionState==ConnectionState.PLAYING) {
										UserInterface.get().drawGame();
									}
								}
							}
						}
					} catch (Exception ex) {
						// Any exception in a tick is passed to the UI handler instead of escaping
						// the Runnable.
						UserInterface.onError(ex);
					}
				}
			});
			ticker.start(true);
		}
	}

	/**
	 * Clears connection fields and gives the UI the Gamestate it will draw from.
	 */
	public void init() {
		synchronized(lock) {
			reinit();
			UserInterface.get().init(gs);
		}
	}

	/**
	 * Forgets the connection and Connecter without closing them and clears running; connect and
	 * connectToSelf call it only while running is false.
	 */
	private void reinit() {
		synchronized(lock) {
			running = false;
			connection = null;
			connecter = null;
		}
	}


	/**
	 * Stores the join options in FightgameAlpha and keeps name and loadout for the next greeting
	 * or resendLoadout; it sends nothing itself.
	 */
	public void setData(String name, int weapon, int extra, int team, String ip, int port) {
		synchronized(lock) {
			FightgameAlpha.get().setJoinOptions(name, weapon, extra, team, ip, port);
			this.name = name;
			this.weapon = weapon;
			this.extra = extra;
			this.team = team;
		}
	}

	/**
	 * Replays the stored loadout as chat commands, which only go out while PLAYING. Example:
	 * weapon 2 and extra 7 send '/weapon 2' and then '/randomextra'.
	 */
	public void resendLoadout() {
		synchronized(lock) {
			if(this.connectionState == ConnectionState.PLAYING) {
				if(weapon<=3 && weapon>=0)
					chat("/weapon "+weapon);
				else
					chat("/randomweapon");
				if(extra<=5 && extra>=0)
					chat("/extra "+extra);
				else
					chat("/randomextra");
				// Only in gamemode 1: team option 2 stands for game team 1, so /changeteam is sent
				// only when gs.me.team differs from 1, and option 0 never sends it.
				if(gs.gamemode==1 && team>0 && gs.me.team!=team-1) {
					chat("/changeteam");
				}
			}
		}
	}


	/**
	 * Connects to the in-process server through two pipe pairs and returns the server's end, or
	 * null when a session is already running or the wiring fails.
	 */
	public LocalConnection connectToSelf() {
		synchronized(lock) {
			if(!running) {
				gs.reset();
				gs.serverLocal = true;
				gs.serverIP = Misc.getIP();
				gs.serverPort = FGAServer.get().getPort();
				gs.serverNodelay = false;
				gs.serverVersion = "?";
				UserInterface.get().setConnectionStep(UserInterface.STEP_CONNECTING);
				reinit();
				running = true;
				connectionState = ConnectionState.CONNECTING;
				try{
					PipedOutputStream out = new PipedOutputStream();
					PipedInputStream in = new PipedInputStream();
					LocalConnection locConClient = new LocalConnection(out, in);
					connection = new ClientConnection();
					connection.setBuffered(true);
					connection.setPrefix("Client");
					// Crossed wiring: the client's out feeds serverIn and serverOut feeds the
					// client's in, so each side reads what the other writes.
					PipedOutputStream serverOut = new PipedOutputStream(in);
					PipedInputStream serverIn = new PipedInputStream(out);
					connection.bind(locConClient);
					LocalConnection locConServer = new LocalConnection(serverOut, serverIn);
					// The greeting is queued on the client side here, before the server end is
					// handed back to the caller.
					onConnect();
					System.out.println("Client returns LocalConnection...");
					return locConServer;
				}catch(Exception ex){
					// Any failure while wiring ends the attempt with STREAM_PIPE_ERROR and falls
					// through to return null.
					clientDisconnect(DisconnectReason.STREAM_PIPE_ERROR);
				}
			}
		}
		return null;
	}


	/**
	 * Ends whatever session is running, connecting or not, with the CANCELED reason.
	 */
	public void abortConnecting() {
		synchronized(lock) {
			if(running) {
				System.out.println("Aborting connection process...");
				clientDisconnect(DisconnectReason.CANCELED);
			}
		}
	}


	/**
	 * Starts an asynchronous TCP connect; the Connecter later calls the Runnable with its state
	 * under the lock, and the Connecter is cleared afterwards.
	 */
	public void connect(String ip, int port) {
		synchronized(lock) {
			if(!running) {
				// Nodelay is fixed to true and recorded in the Gamestate together with the
				// address.
				boolean tcpNodelay = true;
				System.out.println("Client: Trying to connect to "+ip+":"+port+" WITH "+(tcpNodelay ? "" : "NO ")+"nodelay");
				gs.reset();
				gs.serverLocal = false;
				gs.serverIP = ip;
				gs.serverPort = port;
				gs.serverNodelay = tcpNodelay;
				gs.serverVersion = "?";
				UserInterface.get().setConnectionStep(UserInterface.STEP_CONNECTING);
				reinit();
				running = true;
				connectionState = ConnectionState.CONNECTING;
				connecter = new Connecter(ip, port, tcpNodelay, new Runnable() {
					
					@Override
					public void run() {
						synchronized(lock) {
							System.out.println("Client Connecter returned: "+connecter.getState());
							switch(connecter.getState()) {
							case Connecter.STATE_NOT_CONNECTED:
								clientDisconnect(DisconnectReason.UNKNOWN);
							case Connecter.STATE_CANCELED:
								clientDisconnect(DisconnectReason.CANCELED);
								break;
							case Connecter.STATE_CONNECTING:
								clientDisconnect(DisconnectReason.UNKNOWN_START_ERROR);
								break;
							// Only a successful connect binds a ClientConnection to the socket and
							// moves on to the greeting; the other states end the session with
							// their own reasons.
							case Connecter.STATE_CONNECTED:
								connection = new ClientConnection();
								connection.setBuffered(true);
								connection.setPrefix("Client");
								connection.bind(connecter.getSocket());
								onConnect();
								break;
							case Connecter.STATE_ERROR:
								clientDisconnect(DisconnectReason.CONNECTION_ERROR);
								break;
							case Connecter.STATE_FAILED:
								clientDisconnect(DisconnectReason.CONNECTING_FAILED);
								break;
							}
							// For failed states clientDisconnect has already aborted and cleared
							// it, since the state was CONNECTING at that point.
							connecter = null;
						}
					}
				});
				connecter.connect();
			}
		}
	}
	

	/**
	 * Callers reach this only after a connection has been bound, through onConnect or the PLAYING
	 * checks.
	 */
	private void send(byte[] data) {
		synchronized(lock) {
			connection.send(data);
		}
	}

	/**
	 * State moves to WAIT_FOR_GREETING before the greeting is sent, so the server's reply is
	 * accepted by the receive loop; the timeout is then loaded.
	 */
	private void onConnect() {
		synchronized(lock) {
			System.out.println("Client onConnected called!");
			UserInterface.get().setConnectionStep(UserInterface.STEP_W4G);
			connectionState = ConnectionState.WAIT_FOR_GREETING;
			send(msgGreeting());
			timeout = TIMEOUT_GREETING;
		}
	}


	/**
	 * Layout: message type, the client identify string, version in a 10-byte field, name in a
	 * 16-byte field, then weapon, extra and team as one byte each, since write keeps only the low
	 * 8 bits.
	 */
	private byte[] msgGreeting() {
		synchronized(lock) {
			try {
				dos.write(Protocol.C_MSG_GREETING);
				dos.writeBytes(Protocol.C_IDENTIFY);
				dos.write(Misc.stringToBytes(FightgameAlpha.VERSION, 10));
				dos.write(Misc.stringToBytes(name.trim(), 16));
				dos.write(weapon);
				dos.write(extra);
				dos.write(team);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return dh.doIt();
		}
	}

	/**
	 * A ping answer is the message type alone.
	 */
	private byte[] msgPinganswer() {
		synchronized(lock) {
			try {
				dos.write(Protocol.C_MSG_PINGANSWER);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return dh.doIt();
		}
	}

	private byte[] msgChat(String msg) {
		synchronized(lock) {
			try {
				dos.write(Protocol.C_MSG_CHAT);
				// Limited to 255 so the length fits the single byte written next.
				msg = Misc.trimString(msg, 255);
				dos.write(msg.length());
				dos.write(Misc.stringToBytes(msg));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return dh.doIt();
		}
	}


	/**
	 * Key and action are sent as one byte each.
	 */
	private byte[] msgAction(int key, int action) {
		synchronized(lock) {
			try {
				dos.write(Protocol.C_MSG_ACTION);
				dos.write(key);
				dos.write(action);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return dh.doIt();
		}
	}

	/**
	 * Two big-endian shorts; mouseAction casts from int, so values outside -32768 to 32767 wrap,
	 * e.g. 40000 becomes -25536.
	 */
	private byte[] msgMouseAction(short x, short y) {
		synchronized(lock) {
			try {
				dos.write(Protocol.C_MSG_MOUSEPOS);
				dos.writeShort(x);
				dos.writeShort(y);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return dh.doIt();
		}
	}
	


	/**
	 * Only a session that reached PLAYING is ended here; abortConnecting covers earlier states.
	 */
	public void quit() {
		synchronized(lock) {
			if(connectionState==ConnectionState.PLAYING) {
				clientDisconnect(DisconnectReason.QUIT);
			}
		}
	}
	

	/**
	 * Input is dropped unless PLAYING, so nothing but the greeting goes out before the server has
	 * greeted back.
	 */
	public void action(int key, int action) {
		synchronized(lock) {
			if(connectionState==ConnectionState.PLAYING) {
				send(msgAction(key, action));
			}
		}
	}
	

	public void mouseAction(int x, int y) {
		synchronized(lock) {
			if(connectionState==ConnectionState.PLAYING) {
				send(msgMouseAction((short)x, (short)y));
			}
		}
	}
	

	/**
	 * Chat also carries the slash commands sent by resendLoadout.
	 */
	public void chat(String msg) {
		synchronized(lock) {
			if(connectionState==ConnectionState.PLAYING) {
				send(msgChat(msg.trim()));
			}
		}
	}
	

	
	/**
	 * Sets running false on every call but tears down only from an active state, so a second call,
	 * such as onDisconnected after a timeout, does nothing more. Teardown closes the connection,
	 * aborts a pending Connecter, stops the server singleton and reports the reason to the UI.
	 */
	private void clientDisconnect(DisconnectReason reason) {
		synchronized(lock) {
			System.out.println("clientDisconnect called "+reason);
			running = false;
			if(connectionState==ConnectionState.CONNECTING || connectionState==ConnectionState.WAIT_FOR_GREETING || connectionState==ConnectionState.PLAYING) {
				System.out.println("Client clientDisconnect executed! "+reason);
				connectionState = ConnectionState.NOT_CONNECTED;
				if(connection!=null) {
					connection.disconnect();
					connection = null;
				}
				if(connecter!=null) {
					connecter.abort();
					connecter = null;
				}
				FGAServer.get().stop();
				UserInterface.get().setDisconnected(reason);
			}
		}
	}
	

	/**
	 * Each case reads its whole payload before taking the lock, which keeps the stream aligned on
	 * message boundaries and keeps the lock free during blocking reads.
	 */
	private class ClientConnection extends Connection {
		
		@Override
		protected void onDisconnected() {
			synchronized(lock) {
				System.out.println("Receiver quits");
				clientDisconnect(DisconnectReason.CONNECTION_LOST);
			}
		}
		
		/**
		 * Disconnects with ERROR and returns true when a game message arrives before the greeting,
		 * so the caller leaves the loop; callers hold the lock.
		 */
		private boolean checkGreeting() {
			if(connectionState==ConnectionState.WAIT_FOR_GREETING) {
				System.out.println("Server sent a message but hasn't greeted yet!");
				clientDisconnect(DisconnectReason.ERROR);
				return true;
			}
			return false;
		}

		@Override
		protected void receiving(InputStream pin) throws Exception {
			DataInputStream in = new DataInputStream(pin);
			try{
				while(true) {
					int msgType = Misc.read(in);
					switch(msgType) {
					case Protocol.S_MSG_GREETING:
						// All greeting fields and objects are read first, and validation follows
						// under the lock.
						String sVerify = Misc.getString(in, Protocol.S_IDENTIFY.length());
						String sVersion = Misc.getString(in, 10);
						UserInterface.get().setConnectionStep(UserInterface.STEP_MAP);
						int iPlayers = Misc.read(in);
						int iUser = Misc.read(in);
						int iGamemode = Misc.read(in);
						// The flag byte is split into booleans; bools[0] becomes the paused flag.
						boolean[] bools = Misc.readByte(in.readByte());
						int iMapLength = Misc.read(in);
						String sMapname = Misc.getString(in, iMapLength);
						if(!MediaLib.loadMap(sMapname)) {
							clientDisconnect(DisconnectReason.NO_MAP);
							loopAndDispose(in);
						}
						int iMapLength2 = Misc.read(in);
						String sMapname2 = Misc.getString(in, iMapLength2);
						// A negative count ends the session at once; zero is valid and adds no
						// objects.
						int iC = in.readInt();
						if(iC < 0) {
							System.out.println("Server sent invalid object count "+iC);
							synchronized(lock) {
								clientDisconnect(DisconnectReason.ERROR);
							}
							return;
						}
						List<ClientObj> objs = new ArrayList<ClientObj>();
						for(int i=0; i<iC; i++) {
							objs.add(ClientObj.create(Misc.read(in), in));
						}
						synchronized(lock) {
							// A greeting is accepted only while waiting for one, so a second
							// greeting or one after a disconnect is refused.
							if(connectionState != ConnectionState.WAIT_FOR_GREETING) {
								System.out.println("Server sent greeting but has greeted already!");
								clientDisconnect(DisconnectReason.ERROR);
								return;
							}
							timeout = TIMEOUT_MSGS;
							if(!sVerify.equals(Protocol.S_IDENTIFY)) {
								System.out.println("Server sent verify '"+sVerify+"' instead of '"+Protocol.S_IDENTIFY+"'.");
								clientDisconnect(DisconnectReason.ERROR);
								return;
							}
							// The Gamestate is rebuilt from the greeting; objects that failed to
							// parse are skipped with a warning, and players also join the stats
							// list.
							gs.reset();
							gs.paused = bools[0];
							gs.ready = true;
							gs.maxPlayers = iPlayers;
							gs.serverVersion = sVersion;
							gs.map = sMapname;
							gs.mapname = sMapname2;
							gs.gamemode = iGamemode;
							for(int i=0; i<iC; i++) {
								ClientObj obj = objs.get(i);
								if(obj!=null) {
									gs.objs.add(obj);
									if(obj instanceof Player) {
										gs.stats.add((Player) obj);
									}
								} else {
									System.out.println("WARNING: Client was unable to read object "+i+"!");
								}
							}
							// Our player is found by the slot sent in the greeting; without it the
							// session ends with ERROR.
							gs.me = gs.getPlayer(iUser);
							if(gs.me==null) {
								System.out.println("Error: Server did not send a player object for us!");
								clientDisconnect(DisconnectReason.ERROR);
								return;
							}
							gs.me.me = true;
							// The view starts on our own player; positioned sounds are later
							// measured from this point.
							gs.renderAt.x=(int)gs.me.pos.x;
							gs.renderAt.y=(int)gs.me.pos.y;
							connectionState = ConnectionState.PLAYING;
							UserInterface.get().setIngame();
						}
						break;
					case Protocol.S_MSG_PINGREQUEST:
						synchronized(lock) {
							if(checkGreeting()) return;
							timeout = TIMEOUT_MSGS;
							send(msgPinganswer());
						}
						break;
					// The ping is stored for the player in that slot; an unknown slot is only
					// logged.
					case Protocol.S_MSG_PING:
						iUser = Misc.read(in);
						short iPing = in.readShort();
						synchronized(lock) {
							if(checkGreeting()) return;
							Player s = gs.getPlayer(iUser);
							if(s!=null) {
								s.ping = iPing;
							} else {
								System.out.println("WARNING: Ping received, but player "+iUser+" doesn't exist!");
							}
						}
						break;
					// Layout: a flag byte, HP, ammo and reload as bytes, then kills, assists and
					// deaths as ints; sortStats reorders the scoreboard after each update.
					case Protocol.S_MSG_SETPLAYERDATA:
						iUser = Misc.read(in);
						bools = Misc.readByte(in.readByte());
						int iHP = Misc.read(in);
						int iAmmo = Misc.read(in);
						int iReload = Misc.read(in);
						int iKills = in.readInt();
						int iAssists = in.readInt();
						int iDeaths = in.readInt();
						synchronized(lock) {
							if(checkGreeting()) return;
							Player p = gs.getPlayer(iUser);
							if(p!=null) {
								p.ammo = iAmmo;
								p.reload = iReload;
								p.hp = iHP;
								p.kills = iKills;
								p.assists = iAssists;
								p.deaths = iDeaths;
								p.dead = bools[0];
								p.protection = bools[1];
								gs.sortStats();
							} else {
								System.out.println("WARNING: Stats received, but player "+iUser+" doesn't exist!");
							}
						}
						break;
					case Protocol.S_MSG_REMOVEPLAYER:
						int iSlot = Misc.read(in);
						int iReason = Misc.read(in);
						// Only REASON_WRONG_VERSION carries a 10-byte version after it.
						String sVer = iReason == Protocol.RemoveReason.REASON_WRONG_VERSION ? Misc.getString(in, 10) : "";
						synchronized(lock) {
							if(checkGreeting()) return;
							// The player leaves laggers, stats and objs, and the reason is posted
							// to chat under slot 255, the value this code uses for its own
							// notices.
							Player p = gs.getPlayer(iSlot);
							if(p!=null) {
								gs.laggers.remove(p);
								gs.stats.remove(p);
								gs.objs.remove(p);
								gs.addChatMsg(255, Protocol.RemoveReason.makeMessage(iReason, p.name, sVer));
							} else {
								System.out.println("Warning: Cannot remove player "+iSlot);
							}
						}
						break;
					case Protocol.S_MSG_DISCONNECT:
						// Disconnect and server full skip checkGreeting, so they are honoured even
						// before the greeting, and both end the loop.
						iReason = Misc.read(in);
						sVersion = Misc.getString(in, 10);
						synchronized(lock) {
							gs.serverVersion = sVersion;
							clientDisconnect(DisconnectReason.getReasonByDisconnectMessage(iReason));
						}
						return;
					case Protocol.S_MSG_SERVERFULL:
						synchronized(lock) {
							clientDisconnect(DisconnectReason.FULL);
						}
						return;
					case Protocol.S_MSG_SETPOS:
						int iID = in.readInt();
						double dX = in.readFloat();
						double dY = in.readFloat();
						double dRot = ClientObj.makeRotation(in.readShort());
						synchronized(lock) {
							if(checkGreeting()) return;
							gs.setPos(iID, dX, dY, dRot);
						}
						break;
					// Adds a placeholder player whose name shows the 16-byte address field and
					// whose connected flag is false; an ADDOBJ with the same id later replaces it.
					case Protocol.S_MSG_CONNECTING:
						iID = in.readInt();
						iSlot = Misc.read(in);
						String sIP = Misc.getString(in, 16);
						synchronized(lock) {
							if(checkGreeting()) return;
							Player p = new Player();
							p.id = iID;
							p.nr = iSlot;
							p.name = sIP;
							p.connected = false;
							gs.objs.add(p);
							gs.stats.add(p);
							gs.addChatMsg(255, "A player is connecting...");
						}
						break;
					case Protocol.S_MSG_LAGGER:
						// Lagger start and end are also applied without checkGreeting.
						int iLagger = Misc.read(in);
						synchronized(lock) {
							Player p = gs.getPlayer(iLagger);
							if(p!=null) {
								gs.laggers.add(p);
							} else {
								System.out.println("Warning: Server sent lagger "+iLagger+" but there is no such player!");
							}
						}
						break;
					case Protocol.S_MSG_LAGGEREND:
						iLagger = Misc.read(in);
						synchronized(lock) {
							Player p = gs.getPlayer(iLagger);
							if(p!=null) {
								gs.laggers.remove(p);
							} else {
								System.out.println("Warning: Server sent laggerend "+iLagger+" but there is no such player!");
							}
						}
						break;
					// Global sounds carry a balance byte, positioned sounds carry x, y and radius;
					// other types read neither and keep the centre balance of 127.
					case Protocol.S_MSG_SOUND:
						int iType = Misc.read(in);
						int iNum = Misc.read(in);
						int iVolume = Misc.read(in);
						int iBalance = 127;
						double fX=0;
						double fY=0;
						float fRad=0;
						switch(iType) {
						case Protocol.SOUND_GLOBAL:
							iBalance = Misc.read(in);
							break;
						case Protocol.SOUND_POSITION:
							fX = in.readFloat();
							fY = in.readFloat();
							fRad = in.readFloat();
							break;
						}
						synchronized(lock) {
							if(checkGreeting()) return;
							// Byte values map to ranges: balance 0, 127 and 254 give -1, 0 and 1,
							// and volume 255 gives 1.
							float fBal = (iBalance-127f)/127f;
							float fVol = iVolume/255f;
							switch(iType) {
							case Protocol.SOUND_POSITION:
								// positioned sound: balance and volume follow the distance to the view
								fX-=gs.renderAt.x;
								fY-=gs.renderAt.y;
								// Example: a sound 150 to the right of the view, 200 away, with
								// radius 400 gets balance 0.5 and half of its byte volume, since 1
								// - 200/400 = 0.5.
								fBal = (float) (fX / 300f);
								fVol = (float) ((1f-Misc.getDistance(0, 0, fX, fY) / fRad) * fVol);
								break;
							}
							MediaLib.playSound(iNum, fVol, fBal);
						}
						break;
					case Protocol.S_MSG_SETPLAYERDATA2:
						iUser = Misc.read(in);
						int iWeapon = Misc.read(in);
						// Extras arrive as one byte of eight flags; makeExtra is called once they
						// are stored.
						boolean[] baExtras = Misc.readBytes(in, -1, 8); 
						int iTeam = Misc.read(in);
						synchronized(lock) {
							if(checkGreeting()) return;
							Player s = gs.getPlayer(iUser);
							if(s!=null) {
								s.weapon = iWeapon;
								s.extras = baExtras;
								s.makeExtra();
								s.team = iTeam;
							} else {
								System.out.println("WARNING: Playerdata2 received, but player "+iUser+" doesn't exist!");
							}
						}
						break;
					case Protocol.S_MSG_REMOVEOBJ:
						iID = in.readInt();
						synchronized(lock) {
							if(checkGreeting()) return;
							gs.removeEntity(iID);
						}
						break;
					// An object whose id already exists replaces the old one, which also leaves
					// laggers and stats if it was a player; a null parse leaves the state
					// unchanged.
					case Protocol.S_MSG_ADDOBJ:
						ClientObj o = ClientObj.create(Misc.read(in), in);
						synchronized(lock) {
							if(checkGreeting()) return;
							if(o==null) {
								System.out.println("WARNING: Client was unable to read an object!");
								break;
							}
							ClientObj o2 = gs.getObjByID(o.id);
							if(o2!=null) {
								gs.objs.remove(o2);
								if(o2 instanceof Player) {
									Player p = (Player) o2;
									gs.laggers.remove(p);
									gs.stats.remove(p);
								}
							}
							gs.objs.add(o);
							if(o instanceof Player) {
								gs.stats.add((Player) o);
							}
						}
						break;
					case Protocol.S_MSG_CHAT:
						iSlot = Misc.read(in);
						int iChars = Misc.read(in);
						String sMsg = Misc.getString(in, iChars);
						synchronized(lock) {
							if(checkGreeting()) return;
							gs.addChatMsg(iSlot, sMsg);
							MediaLib.playSound(MediaLib.SOUND_CHAT);
						}
						break;
					case Protocol.S_MSG_KILLFEED:
						int iPl1 = Misc.read(in);
						int iPl2 = Misc.read(in);
						int iPl3 = Misc.read(in);
						int iWpn = Misc.read(in);
						synchronized(lock) {
							if(checkGreeting()) return;
							gs.addKillfeed(iPl1, iPl2, iPl3, iWpn);
						}
						break;
					case Protocol.S_MSG_HITMARKER:
						int iStrength = Misc.read(in);
						synchronized(lock) {
							if(checkGreeting()) return;
							gs.doHitmarker(iStrength);
						}
						break;
					case Protocol.S_MSG_MISC:
						int iMisc = Misc.read(in);
						synchronized(lock) {
							if(checkGreeting()) return;
							// Code 0 resumes and 1 pauses; other codes are ignored.
							switch(iMisc) {
							case 0:
								gs.paused = false;
								break;
							case 1:
								gs.paused = true;
								break;
							}
						}
						break;
					// Renames the player in that slot from a 16-byte field; an unknown slot is
					// only logged.
					case Protocol.S_MSG_SETNAME:
						iSlot = Misc.read(in);
						String sName = Misc.getString(in, 16);
						synchronized(lock) {
							if(checkGreeting()) return;
							Player p = gs.getPlayer(iSlot);
							if(p!=null) {
								p.name = sName;
							} else {
								System.out.println("Warning: Cannot rename player "+iSlot);
							}
						}
						break;
					default:
						System.out.println("Server sent strange message: "+msgType);
						clientDisconnect(DisconnectReason.ERROR);
						return;
					}
				}
			}catch(Exception ex) {
				String exMsg = ex.getMessage();
				// Messages from a closed or reset stream are not written to the error log; every
				// exception is still printed and rethrown.
				if(!("End of stream reached".equals(exMsg) || "Stream closed".equals(exMsg) || "Connection reset".equals(exMsg) || "socket closed".equalsIgnoreCase(exMsg))) {
					FightgameAlpha.get().addToErrorLog("Client disconnect", ex);
				}
				ex.printStackTrace();
				throw ex;
			}
		}
		
	}

	/**
	 * Lets the network layer end the session with NETWORK_FAILED.
	 */
	public void onNetworkError() {
		synchronized(lock) {
			clientDisconnect(DisconnectReason.NETWORK_FAILED);
		}
	}


}
