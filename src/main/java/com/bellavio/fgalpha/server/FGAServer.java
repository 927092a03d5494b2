/*
 * Runs the game server as a single shared instance: start loads the map, sizes the client table,
 * adds bots and starts a ticker, and stop disconnects every client. Each tick, under one lock, it
 * advances each client, drops clients that no longer exist, reports who started or stopped
 * lagging, and advances the map and sends position updates unless paused or held for laggers. The
 * msg* methods build protocol packets in one shared stream under that lock, and sendToAll or
 * doSending deliver them. Chat text is either run as a slash command or relayed to all playing
 * clients.
 */
package com.bellavio.fgalpha.server;

import com.bellavio.fgalpha.FightgameAlpha;
import com.bellavio.fgalpha.Protocol;
import com.bellavio.fgalpha.client.FGAClient;
import com.bellavio.fgalpha.client.ui.UserInterface;
import com.bellavio.fgalpha.server.objects.AI;
import com.bellavio.fgalpha.server.objects.Client;
import com.bellavio.fgalpha.server.objects.GameObj;
import com.bellavio.fgalpha.server.objects.Player;
import com.syvolin.helpers.DataHelper;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.Ticker;
import com.syvolin.helpers.network.Connection;
import com.syvolin.helpers.network.Listener;
import com.syvolin.helpers.network.LocalConnection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FGAServer {
	
	/**
	 * Accepts TCP sockets and puts each new connection into the first free client slot; it is
	 * started only by networkMayNowStart.
	 */
	private GameServerListener serverListener;
	
	/**
	 * dh and dos are one reusable packet buffer shared by every msg* method, so each method holds
	 * the lock from its first write until dh.doIt() returns, and bytes from two packets never mix.
	 */
	private DataHelper dh;
	private DataOutputStream dos;

	private int port;
	private int maxClients;
	/**
	 * Counts ticks down from 25; when it reaches zero the dedicated info panel is refreshed and
	 * the count restarts.
	 */
	private int dediTick;
	private int gamemode;
	
	private boolean running;
	private boolean network;
	private boolean friendlyfire;
	
	public boolean dedicated;
	public boolean paused;
	public boolean laggerStop;
	
	/**
	 * Indexed by client number; array length is maxClients, so bots get numbers from
	 * clients.length upward and never use a slot here.
	 */
	public Client[] clients;

	private Object lock;
	private Ticker ticker;
	
	private Map map;
	
	private String rconPassword;
	
	private long startTime;
	
	/**
	 * needsTime holds clients that reported lag during the current tick, and neededTime holds the
	 * previous tick's set; comparing the two finds who started or stopped lagging.
	 */
	private List<Client> needsTime;
	private List<Client> neededTime;
	
	private static FGAServer inst;
	public static FGAServer get(){
		if(inst == null)inst = new FGAServer();
		return inst;
	}
	/**
	 * Reads the lock straight from inst, so get() must have run first or this throws
	 * NullPointerException.
	 */
	public static Object getLock(){
		return FGAServer.inst.lock;
	}
	
	private FGAServer(){
		dh = new DataHelper();
		dos = dh.getStream();
		
		dediTick = 25;
		
		lock = new Object();
		needsTime = new ArrayList<Client>();
		neededTime = new ArrayList<Client>();
		
		synchronized(lock){
			// The tick body takes the same lock as every public method, so client, map and packet
			// state never change mid-tick.
			ticker = new Ticker("Server Ticker", 25, new Runnable(){public void run(){try{synchronized(lock){
				// remember who was lagging during the previous tick
				neededTime.clear();
				neededTime.addAll(needsTime);
				needsTime.clear();
				if(running){
					for(int i=0;i<clients.length;i++){
						Client c = clients[i];
						if(c != null){
							c.clientTick();
							// A client whose exists() is false is removed here, so its slot
							// becomes free for getFreeSlot on the next connection.
							if(!c.exists())clients[i] = null;
							else if(c.needsTime()){
								needsTime.add(c);
							}
						}
					}
					// Anyone lagging last tick who is absent from this tick's list gets a
					// laggerend broadcast; i and count are decremented after remove so the next
					// element, shifted down one place, is not skipped.
					int count=neededTime.size();
					for(int i=0;i<count;i++){
						Player p = neededTime.get(i);
						if(needsTime.indexOf(p)==-1){
							sendToAll(msgLaggerend(p.getNr()));
							neededTime.remove(i);
							i--;count--;
						}
					}
					// Anyone lagging now who was not lagging last tick gets a lagger broadcast, so
					// each lag spell is announced once at its start and once at its end.
					count=needsTime.size();
					for(int i=0;i<count;i++){
						Player p = needsTime.get(i);
						if(neededTime.indexOf(p)==-1){
							sendToAll(msgLagger(p.getNr()));
						}
					}
					// With laggerStop on, one lagging client freezes the whole map; with it off,
					// only paused stops the simulation.
					if(!paused && (!laggerStop || needsTime.size()==0)){
						map.tick();
						for(int i=0;i<clients.length;i++){
							Client c = clients[i];
							if(c!=null && c.isPlaying())c.send(msgTick(c));
						}
					}
					dediTick--;
					if(dediTick <= 0){
						dediTick = 25;
						if(dedicated)UserInterface.get().setDedicatedInfo(getDedicatedInfo());
					}
				}
			}
			}catch(Exception ex){UserInterface.onError(ex);}}});
			serverListener = new GameServerListener();
			init();
		}
	}

	/**
	 * Resets listener options and the lag lists while the server is stopped; the port set here is
	 * the default and start overwrites it.
	 */
	public void init(){
		synchronized(lock){
			if(!running){
				running = false;
				port = 2738;
				serverListener.setTcpNodelay(true);
				serverListener.setReuse(true);
				serverListener.setPort(port);
				needsTime.clear();
				neededTime.clear();
			}
		}
	}

	/**
	 * Stops the listener and the ticker before disconnecting clients, so no new connection or tick
	 * arrives during teardown; the slots are not cleared here.
	 */
	public void stop(){
		synchronized(lock){
			if(running){
				serverListener.stop();
				ticker.stop();
				running = false;
				Client c;
				for(int i=0;i<clients.length;i++){
					c = clients[i];
					if(c != null){
						c.clientDisconnect(Client.DisconnectReason.SERVERSTOP);
						c = null;
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing if already running; a map that fails to load ends the whole process, not just
	 * the server.
	 */
	public void start(boolean network,int port,int maxClients,String map,int gamemode,boolean friendlyfire,boolean tcpNodelay,int numBots,boolean dedicated){
		synchronized(lock){
			if(!running){
				this.gamemode = gamemode;
				this.friendlyfire = friendlyfire;
				startTime = System.nanoTime();
				AI.reinitNames();
				// GameObj reads the server and map through these static fields, so they must be
				// set before any bot or object is created below.
				GameObj.srv = this;
				try{
					this.map = new Map(map);
					this.map.srv = this;
					GameObj.map = this.map;
					System.out.println("Map loaded!");
				}catch(Exception ex){
					System.out.println("Error while loading map. Server not started!");
					System.exit(-1);
				}
				init();
				paused = false;
				rconPassword = dedicated ? FightgameAlpha.get().getRconPassword() : "";
				laggerStop = FightgameAlpha.get().getLaggerstop();
				ticker.start(true);
				running = true;
				this.port = port;
				this.network = network;
				// Clamps the player count to 1..255 and the bots so the total stays at most 255;
				// for example maxClients 250 with numBots 10 leaves 5 bots.
				if(maxClients <= 0)maxClients = 1;
				if(maxClients > 255)maxClients = 255;
				this.maxClients = maxClients;
				if(numBots < 0)numBots = 0;
				if(numBots+maxClients > 255)numBots = 255-maxClients;
				serverListener.setPort(port);
				clients = new Client[maxClients];
				for(int i=0;i<numBots;i++){
					addBot(null,this.map.getWeakerTeam(null));
				}
				this.dedicated = dedicated;
				// A dedicated server starts listening at once; otherwise the listener waits for an
				// outside call to networkMayNowStart.
				if(dedicated){
					networkMayNowStart();
				}
			}
		}
	}
	/**
	 * Returns quietly if the server is stopped or local-only; if the listener cannot bind, the
	 * client side is told and the whole server is stopped.
	 */
	public void networkMayNowStart(){
		synchronized(lock){
			if(!running||!network)return;
			if(!serverListener.start()){
				System.out.println("Server Listener could not be started!");
				FGAClient.get().onNetworkError();
				stop();
			}else{
				System.out.println("Server Listener running on port " + port + ", nodelay=" + true);
			}
		}
	}
	
	public int getGamemode(){synchronized(lock){return gamemode;}}
	public boolean getFF(){synchronized(lock){return friendlyfire;}}
	
	/**
	 * The local player always takes slot 0, replacing anything already there.
	 */
	public void connectLocal(LocalConnection localConnection){
		synchronized(lock){
			if(running){
				System.out.println("Client returned LocalConnection...");
				if(localConnection != null){
					Client c = new Client(localConnection,0);
					clients[0] = c;
				}
			}
		}
	}

	/**
	 * Only clients that are playing receive broadcasts; clients still connecting are skipped.
	 */
	public void sendToAll(byte[] data){
		Client c;
		for(int i=0;i<clients.length;i++){
			c = clients[i];
			if(c!=null && c.isPlaying())c.send(data);
		}
	}
	
	/**
	 * Builds a snapshot for the dedicated console; uptime is whole seconds, so 90.5e9 ns elapsed
	 * gives 90.
	 */
	public DedicatedInfo getDedicatedInfo(){
		synchronized(lock){
			DedicatedInfo info = new DedicatedInfo();
			info.gamemode = gamemode;
			info.mapname = map.name;
			info.time = (System.nanoTime()-startTime)/1000000000;
			info.numObjs = map.objs.size();
			info.maxPlayers = clients.length;
			List<DedicatedInfo.Player>pls = new ArrayList<DedicatedInfo.Player>();
			int count = map.objs.size();int numHumans = 0;
			for(int i=0;i<count;i++){
				GameObj o = map.objs.get(i);
				// Every Player object on the map is listed, bots included, but only Client
				// instances count as humans and carry admin, version, ping and IP.
				if(o instanceof Player){
					Player p = (Player)o;
					DedicatedInfo.Player pl = new DedicatedInfo.Player();
					pls.add(pl);
					pl.nr = p.getNr();
					// A player that is not connected is listed with a null name.
					pl.name = p.isConnected()?p.getName():null;
					pl.deaths = p.getDeaths();
					pl.kills = p.getKills();
					if(p instanceof Client){
						Client c = (Client)p;
						pl.admin = c.isAdmin();
						pl.version = c.getVersion();
						pl.ping = c.getPing();
						pl.ip = c.getIP();
						numHumans++;
					}
				}
			}
			int num = pls.size();
			info.numHumans = numHumans;
			info.players = new DedicatedInfo.Player[num];
			pls.toArray(info.players);
			return info;
		}
	}
	public int getPort(){synchronized(lock){return port;}}
	public Map getMap(){synchronized(lock){return map;}}

	/**
	 * The greeting holds server identity, version, slot count, the receiver's number, gamemode and
	 * pause flag, then the two map names each prefixed by a one-byte length, then the count and
	 * full data of every object that is not server-side.
	 */
	public byte[] msgGreeting(Client c){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_GREETING);
				dos.writeBytes(Protocol.S_IDENTIFY);
				dos.write(Misc.stringToBytes(FightgameAlpha.VERSION,10));
				dos.write(maxClients);
				dos.write(c.getNr());
				dos.write(gamemode);
				dos.writeByte(Misc.buildByte(paused));
				// Names are trimmed to 255 characters so their length fits the single length byte
				// written next.
				String mapname = Misc.trimString(map.name,255);
				dos.write(mapname.length());
				dos.write(Misc.stringToBytes(mapname,mapname.length()));
				String mapname2 = Misc.trimString(map.uiName,255);
				dos.write(mapname2.length());
				dos.write(Misc.stringToBytes(mapname2,mapname2.length()));
				int count = map.objs.size();
				// The count comes from countNonServersided while the loop filters with
				// serverside(), so the receiver reads exactly this many objects only if the two
				// agree.
				dos.writeInt(map.countNonServersided());
				for(int i=0;i<count;i++){
					GameObj o = map.objs.get(i);
					if(!o.serverside()){
						o.allInfo(dos);
					}
				}
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
			}
	}

	public byte[] msgSetPos(GameObj obj){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_SETPOS);
				dos.writeInt(obj.id);
				dos.writeFloat((float)obj.pos.x);
				dos.writeFloat((float)obj.pos.y);
				dos.writeShort(obj.getRotationForClient());
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgRemoveObj(GameObj o){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_REMOVEOBJ);
				dos.writeInt(o.id);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgKillfeed(int killer,int supportKiller,int victim,int weapon){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_KILLFEED);
				dos.write(killer);
				dos.write(supportKiller);
				dos.write(victim);
				dos.write(weapon);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	/**
	 * Sender number 255 marks server messages; the text is trimmed to 40 characters so its length
	 * fits the one-byte prefix.
	 */
	public byte[] msgChat(int pl,String msg){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_CHAT);
				dos.write(pl);
				msg = Misc.trimString(msg, 40);
				dos.write(msg.length());
				dos.write(Misc.stringToBytes(msg));
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgSetPlayerData(Player p){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_SETPLAYERDATA);
				dos.write(p.getNr());
				dos.writeByte(Misc.buildByte(p.isDead(),p.getProtection()>0));
				dos.write(p.getRelativeHealth());
				dos.write(p.getAmmo());
				dos.write(p.getReload());
				dos.writeInt(p.getKills());
				dos.writeInt(p.getAssists());
				dos.writeInt(p.getDeaths());
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgSetPlayerData2(Player p){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_SETPLAYERDATA2);
				dos.write(p.getNr());
				dos.write(p.getWeaponType());
				dos.write(p.getExtrasAsBytes());
				// A negative team, meaning none, is sent as 0 because the field is one unsigned
				// byte.
				dos.write(p.getTeam()<0?0:p.getTeam());
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	/**
	 * Collects a position packet for each client-visible object whose position changed; the client
	 * argument is not read.
	 */
	public byte[] msgTick(Client client){
		synchronized(lock){
			try{
				GameObj o;
				int count = map.objs.size();
				for(int i=0;i<count;i++){
					o = map.objs.get(i);
					if(!o.serverside() && o.changedPos()){
						dos.write(msgSetPos(o));
					}
				}
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgRemovePlayer(int nr,Client.DisconnectReason reason,String version){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_REMOVEPLAYER);
				dos.write(nr);
				dos.write(reason.getRemoveReason());
				// Only REASON_WRONG_VERSION carries a trailing version field; the reader must apply
				// the same condition.
				if(reason.getRemoveReason() == Protocol.RemoveReason.REASON_WRONG_VERSION)dos.write(Misc.stringToBytes(version,10));
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	/**
	 * The fields after the volume depend on type: global sounds add one balance byte, positional
	 * sounds add x, y and radius as floats, and any other type stops after the volume.
	 */
	public byte[] msgSound(int type, int sound, float volume, float balance, float x, float y, float radius){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_SOUND);
				dos.write(type);
				dos.write(sound);
				dos.write(makeVolume(volume));
				switch(type){
				case Protocol.SOUND_GLOBAL:dos.write(makeBalance(balance));break;
				case Protocol.SOUND_POSITION:
					dos.writeFloat(x);
					dos.writeFloat(y);
					dos.writeFloat(radius);
					break;
				}
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgHitmarker(int strength){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_HITMARKER);
				dos.write(strength);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgAddObj(GameObj o){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_ADDOBJ);
				o.allInfo(dos);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgConnecting(Player p){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_CONNECTING);
				dos.writeInt(p.id);
				dos.write(p.getNr());
				dos.write(Misc.stringToBytes(p.getIP(),16));
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgLagger(int nr){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_LAGGER);
				dos.write(nr);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgMisc(int misc){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_MISC);
				dos.write(misc);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgLaggerend(int nr){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_LAGGEREND);
				dos.write(nr);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}
	
	public byte[] msgSetName(Player p){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_SETNAME);
				dos.write(p.getNr());
				dos.write(Misc.stringToBytes(p.getName(),16));
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgPingrequest() {
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_PINGREQUEST);
			} catch (IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgPing(Client client){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_PING);
				dos.write(client.getNr());
				dos.writeShort(client.getPing());
			} catch (IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgDisconnect(Client.DisconnectReason reason){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_DISCONNECT);
				dos.write(reason.whyIKickYou());
				dos.write(Misc.stringToBytes(FightgameAlpha.VERSION,10));
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	public byte[] msgServerIsFull(){
		synchronized(lock){
			try{
				dos.write(Protocol.S_MSG_SERVERFULL);
			}catch(IOException e){e.printStackTrace();}
			return dh.doIt();
		}
	}

	/**
	 * Returns the lowest empty slot index, or -1 when every slot is taken.
	 */
	private int getFreeSlot(){
		synchronized(lock){
			for(int i=0;i<clients.length;i++){
				if(clients[i] == null)return i;
			}
			return -1;
		}
	}

	public void removePlayer(int nr,Client.DisconnectReason reason,String version){
		synchronized(lock){
			// A client keeps its slot until the tick sees it gone, so a notified client still
			// counts down to its disconnect.
			sendToAll(msgRemovePlayer(nr,reason,version));
		}
	}

	/**
	 * Shortcut for full volume at centre balance; a null player means everyone hears it.
	 */
	public void playSound(int sound,Player to){playSound(sound,1,0,to);}
	public void playSound(int sound,float volume,float balance,Player to){
		byte[] msg = msgSound(Protocol.SOUND_GLOBAL,sound,volume,balance,0,0,0);
		doSending(msg,to);
	}
	public void playSoundPos(int sound,float volume,double x,double y,float radius){
		sendToAll(msgSound(Protocol.SOUND_POSITION,sound,volume,0,(float)x,(float)y,radius));
	}
	/**
	 * A recipient that is a Player but not a Client, such as a bot, is silently skipped because it
	 * has no connection.
	 */
	public void doSending(byte[] msg,Player to) {
		if(to == null) {
			sendToAll(msg);
		} else if(to instanceof Client) {
			Client c = (Client) to;
			c.send(msg);
		}
	}
	
	/**
	 * Maps 0..1 to 0..255, clamping outside values; 0.5 gives 127.
	 */
	private static int makeVolume(float volume){
		int vol = (int)(volume*255);
		if(vol < 0)vol = 0;else if(vol >= 255)vol = 255;
		return vol;
	}
	/**
	 * Maps -1..1 to 0..255 with 127 as centre; -1 gives -1 which clamps to 0, and 1 gives 255.
	 */
	private static int makeBalance(float balance){
		int bal = (int)(127+balance*128);
		if(bal < 0)bal = 0;else if(bal >= 255)bal = 255;
		return bal;
	}

	private class GameServerListener extends Listener {
		private Connection isFullSlot;
		boolean success;
		/**
		 * When full, the server-full packet is sent inside the lock, but the one-second wait
		 * before disconnecting happens outside it so ticks are not blocked.
		 */
		@Override protected void onConnect(Socket socket) {
			success = false;
			synchronized(lock){
				System.out.println("Client " + socket.getInetAddress().getHostAddress() + " is connecting...");
				if(dedicated)UserInterface.get().addChat("Client " + socket.getInetAddress().getHostAddress() + " is connecting...");
				int freeSlot = getFreeSlot();
				if(freeSlot > -1){
					clients[freeSlot] = new Client(socket,freeSlot);
					success = true;
					// Everyone is told about the new connection before its greeting, using the
					// object id, number and IP.
					sendToAll(msgConnecting(clients[freeSlot]));
				}else{
					isFullSlot = new Connection();
					isFullSlot.bind(socket);
					isFullSlot.send(msgServerIsFull());
				}
			}
			if(!success){
				Misc.sleep(1000);
				isFullSlot.disconnect();
				isFullSlot = null;
			}
		}
	}

	/**
	 * A null client means the server console; player-only commands need a client, while admin
	 * commands are open to the console or an admin client.
	 */
	public void processChat(Client client,String sMsg){
		synchronized(lock){
			if(dedicated)UserInterface.get().addChat((client==null?"(console)":client.getName())+": "+sMsg);
			boolean command = false;
			if(client!=null){
				// The argument starts after the 8-character prefix; values are clamped to 0..3, so
				// "/weapon 7" selects 3, and the random variants pass -1.
				if(sMsg.startsWith("/weapon ")){
					command=true;
					int wpn = Misc.getAsInt(sMsg.substring(8));
					if(wpn < 0)wpn = 0;else if(wpn > 3)wpn = 3;
					client.setMyWeapon(wpn);
				}else if(sMsg.startsWith("/randomweapon")){
					command=true;
					client.setMyWeapon(-1);
				}else if(sMsg.startsWith("/extra ")){
					command=true;
					int xtra = Misc.getAsInt(sMsg.substring(7));
					if(xtra < 0)xtra = 0;else if(xtra > 5)xtra = 5;
					client.setMyExtra(xtra);
				}else if(sMsg.startsWith("/randomextra")){
					command=true;
					client.setMyExtra(-1);
				}else if(sMsg.startsWith("/kill")){
					command=true;
					client.kill();
				}else if(sMsg.startsWith("/changeteam")){
					command=true;
					client.kill();
					client.setTeam(client.getTeam()==0?1:0);
				}else if(sMsg.startsWith("/rcon ")){
					command=true;
					String checkPW = sMsg.substring(6).trim();
					// An empty password never authenticates, so rcon login is disabled until a
					// password is set.
					if(!this.rconPassword.equals("") && checkPW.equals(rconPassword)){
						client.setAdmin(true);
						client.send(msgChat(255,"RconAuth success: You are now op!"));
					}else{
						client.send(msgChat(255,"RconAuth failed: Wrong password!"));
					}
				}
			}
			if(!command && client==null || client.isAdmin()){
				if(sMsg.startsWith("/status")){
					command = true;
					if(client!=null)client.send(msgChat(255,"Status:"));
					else UserInterface.get().addChat("Status:");
					Player p; int count = map.players.size();
					for(int i=0;i<count;i++){
						p = map.players.get(i);
						if(client!=null)client.send(msgChat(255,p.getName()+" - "+p.getNr()+" - "+p.getIP()));
						else UserInterface.get().addChat(p.getName()+" - "+p.getNr()+" - "+p.getIP());
					}
				}else if(sMsg.startsWith("/kick ")){
					command = true;
					int nr = Misc.getAsInt(sMsg.substring(6));
					Player p = map.getPlayerByNr(nr);
					if(p!=null){
						p.kick(false);
					}else if(client!=null)client.send(msgChat(255,"Player "+nr+" is not valid!"));
					else UserInterface.get().addChat("Player "+nr+" is not valid!");
				}else if(sMsg.startsWith("/addbot ")){
					command = true;
					int team = Misc.getAsInt(sMsg.substring(8));
					if(team > 1)team = 1;else if(team < 0)team = 0;
					addBot(client,team);
				}else if(sMsg.startsWith("/addbot")){
					command = true;
					this.addBot(client,this.map.getWeakerTeam(null));
				}else if(sMsg.startsWith("/setrcon")){
					command = true;
					String newPW = "";
					if(sMsg.startsWith("/setrcon ")){
						newPW = sMsg.substring(9).trim();
					}
					this.rconPassword = newPW;
					if(client!=null)client.send(msgChat(255,rconPassword.equals("")?"RconAuth has been UNSET!":"RconAuth changed to '"+rconPassword+"'"));
					else UserInterface.get().addChat(rconPassword.equals("")?"RconAuth has been UNSET!":"RconAuth changed to '"+rconPassword+"'");
					FightgameAlpha.get().setExtendedOptions(this.laggerStop, this.rconPassword);
				}else if(sMsg.startsWith("/laggerstop ")){
					command = true;
					// Only the exact text "1" after the prefix enables lagger pause; any other
					// value disables it.
					this.laggerStop = sMsg.substring(12).equals("1");
					if(client!=null)client.send(msgChat(255,"Pause for laggers: "+this.laggerStop));
					else UserInterface.get().addChat("Pause for laggers: "+this.laggerStop);
					FightgameAlpha.get().setExtendedOptions(this.laggerStop, this.rconPassword); 
				}else if(sMsg.startsWith("/op ")){
					command = true;
					int nr = Misc.getAsInt(sMsg.substring(4));
					// Takes a client slot number, so bots, which have no slot, cannot be opped
					// this way.
					if(nr < 0 || nr >= clients.length||clients[nr]==null){if(client != null)client.send(msgChat(255,"Client "+nr+" is not valid!"));}
					else{
						Client c = clients[nr];
						if(!c.isAdmin()){
							c.setAdmin(true);
							c.send(msgChat(255,"You are an admin now!"));
							if(client != null)client.send(msgChat(255,c.getNr()+" got opped!"));
						}else if(client != null)client.send(msgChat(255,c.getNr()+" is already opped!"));
					}
				}
			}
			// Text that ran no command is relayed as chat, with 255 as sender for the console.
			if(!command)sendToAll(msgChat(client==null?255:client.getNr(),sMsg));
		}
	}
	
	// bots take the first free number above the client slots
	private void addBot(Client invoker,int team){
		// With maxClients 8 the first bot tries number 8 and walks upward past taken numbers;
		// reaching 254 while taken aborts and tells the invoker.
		int newnr = clients.length;
		while(map.getPlayerByNr(newnr)!=null){
			if(newnr == 254){
				if(invoker!=null)invoker.send(msgChat(255,"Could not add bot, server is full!"));
				return;
			}
			newnr++;
		}
		AI bot = new AI(newnr);
		bot.setTeam(team);
		// Constructing the AI registers nothing with clients by itself; this broadcast is what
		// makes the bot appear to them.
		sendToAll(msgAddObj(bot));
	}
	
	public void togglePause(){
		this.setPause(!this.paused);
	}
	
	/**
	 * Broadcasts the new state as misc value 1 for paused or 0 for running; the tick checks paused
	 * before advancing the map.
	 */
	public void setPause(boolean pause){
		this.paused = pause;
		this.sendToAll(msgMisc(this.paused?1:0));
	}
}
