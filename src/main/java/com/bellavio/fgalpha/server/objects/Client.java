/*
 * Server-side player that talks to one remote or local game client over a buffered connection. The
 * inner connection class reads one message at a time: a greeting must come first and sets version,
 * loadout, team and name, then ping answers, chat, actions and mouse positions are accepted. All
 * state is guarded by the single lock from FGAServer, shared with the rest of the server. The
 * server's per-tick clientTick counts down a timeout and schedules ping requests. clientDisconnect
 * moves to DISCONNECTING and either closes the connection at once or sends a notice and closes it
 * after a short countdown.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.FightgameAlpha;
import com.bellavio.fgalpha.Protocol;
import com.bellavio.fgalpha.client.ui.UserInterface;
import com.bellavio.fgalpha.server.FGAServer;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.network.Connection;
import com.syvolin.helpers.network.LocalConnection;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;

public class Client extends Player{
	
	/**
	 * Why a client is dropped, with its protocol remove code and the reason code sent to the
	 * client.
	 */
	public enum DisconnectReason{
		KICK,BAN,PROTOCOL_ERROR,TIMEOUT,LEFT,CONNECTION_LOST,WRONG_VERSION,SERVERSTOP;
		public int getRemoveReason(){
			switch(this){
			case KICK:
				return Protocol.RemoveReason.REASON_KICK;
			case BAN:
				return Protocol.RemoveReason.REASON_BAN;
			case PROTOCOL_ERROR:
				return Protocol.RemoveReason.REASON_PROTOCOL_ERROR;
			case TIMEOUT:
				return Protocol.RemoveReason.REASON_TIMEOUT;
			case LEFT:
				return Protocol.RemoveReason.REASON_LEFT;
			case CONNECTION_LOST:
				return Protocol.RemoveReason.REASON_CONNECTION_LOST;
			case WRONG_VERSION:
				return Protocol.RemoveReason.REASON_WRONG_VERSION;
			}
			// SERVERSTOP has no case above and gets REASON_UNKNOWN.
			return Protocol.RemoveReason.REASON_UNKNOWN;
		}
		/**
		 * Only KICK, BAN and WRONG_VERSION are told before the connection closes; clientDisconnect
		 * uses this to choose a delayed or an immediate close.
		 */
		public boolean notifyClient(){
			if(this==KICK||this==BAN||this==WRONG_VERSION){
				return true;
			}
			return false;
		}
		public int whyIKickYou(){
			switch(this){
			case KICK:
				return 0;
			case BAN:
				return 1;
			case WRONG_VERSION:
				return 2;
			}
			// Every reason that is not notified gets 255.
			return 255;
		}
	}
	
	/**
	 * Moves only forward: WAIT_FOR_GREETING until a valid greeting, then PLAYING, then
	 * DISCONNECTING once clientDisconnect runs.
	 */
	private enum ConnectionState{
		WAIT_FOR_GREETING,PLAYING,DISCONNECTING;
	}

	/**
	 * One lock object for the whole server, so client and server code never change shared state at
	 * the same time.
	 */
	protected Object lock = FGAServer.getLock();
	
	/**
	 * Gives the outer Client to code in the inner connection class, where this is the connection.
	 */
	private Client getClient(){
		return this;
	}
	
	/**
	 * The private constructor creates the connection first; binding and init must follow, because
	 * init reads the bound address.
	 */
	public Client(Socket s,int nr){
		this(nr);
		synchronized (lock) {
			connection.bind(s);
			init();
		}
	}
	
	public Client(LocalConnection s,int nr){
		this(nr);
		synchronized (lock) {
			connection.bind(s);
			init();
		}
	}
	
	private Client(int nr){
		super(nr);
		synchronized (lock) {
			this.connected=false;
			this.nr=nr;
			this.local=false;
			this.needsTime=false;
			this.admin=false;
			this.pingSent=false;
			// A ping of -1 means no round trip has been measured yet.
			this.ping=-1;
			this.pingTime=-1;
			this.nextPing=0;
			this.version="?";
			this.connectionState=ConnectionState.WAIT_FOR_GREETING;
			this.connection=new ServerClientConnection();
			this.connection.setBuffered(true);
			this.connection.setPrefix("Server");
		}
	}
	
	@Override
	public String getIP(){
		return ip;
	}
	
	@Override
	public String getVersion(){
		return version;
	}
	
	/**
	 * The client gets TIMEOUT_GREETING ticks to greet. A local connection is made admin. The name
	 * starts as the IP ("?" if the lookup throws) until the greeting replaces it.
	 */
	private void init(){
		synchronized (lock) {
			pingTime=-1;
			this.ping=-1;
			this.timeout=TIMEOUT_GREETING;
			if(connection.isLocal()){
				this.admin=true;
				this.local=true;
			}
			try{
				this.ip=connection.getInetAddress().getHostAddress();
			}catch(Exception e){
				this.ip="?";
			}
			this.name=ip;
		}
	}

	private class ServerClientConnection extends Connection{

		@Override
		protected void onDisconnected() {
			synchronized (lock) {
				System.out.println("Server: Client disconnect");
				clientDisconnect(DisconnectReason.CONNECTION_LOST);
			}
		}
		
		/**
		 * Returns true after starting a PROTOCOL_ERROR disconnect, and the caller must then leave
		 * the receive loop.
		 */
		private boolean checkGreeting(){
			if(connectionState==ConnectionState.WAIT_FOR_GREETING){
				System.out.println("Client "+nr+" sent a message but hasn't greeted yet!");
				clientDisconnect(DisconnectReason.PROTOCOL_ERROR);
				return true;
			}
			return false;
		}
		
		@Override
		protected void receiving(InputStream pin) throws Exception {
			final DataInputStream in=new DataInputStream(pin);
			
	        // Each pass reads one type byte and then that message's fields. The fields are read
	        // outside the lock, so a blocking read never holds it.
	        while(true){
	        	final int msgType=in.read();
	        	switch (msgType) {
				case -1:
					clientDisconnect(DisconnectReason.CONNECTION_LOST);
					return;

				case Protocol.C_MSG_GREETING:		//Client greets
					// Fixed-width fields: the verify text has the length of C_IDENTIFY, then 10
					// bytes of version and 16 of name.
					String sVerify=Misc.getString(in, Protocol.C_IDENTIFY.length());
					String sVersion=Misc.getString(in, 10);
					String sName=Misc.getString(in, 16);
					// Weapon, extra and team are one byte each.
					final int iWeapon=Misc.read(in);
					final int iExtra=Misc.read(in);
					final int iTeam=Misc.read(in);
					
					synchronized (lock) {
						// Set before any check, so it is true even when this greeting is rejected.
						connected=true;
						if(connectionState!=ConnectionState.WAIT_FOR_GREETING){
							System.out.println("Client "+nr+" sent greeting but has greeted already!");
							clientDisconnect(DisconnectReason.PROTOCOL_ERROR);
							return;
						}
						// Only the greeting and ping answers reset the timeout; chat, actions and
						// mouse moves do not.
						timeout=TIMEOUT_MSGS;
						if(!sVerify.equals(Protocol.C_IDENTIFY)){
							System.out.println("Client "+nr+" sent verify '"+sVerify+"' instead of '"+Protocol.C_IDENTIFY+"'.");
							clientDisconnect(DisconnectReason.PROTOCOL_ERROR);
							return;
						}else{
							version=sVersion;
							if(FightgameAlpha.isCompatible(version)){
								myWeapon=iWeapon;
								// A weapon above 3 or an extra above 5 becomes -1.
								if(myWeapon>3){
									myWeapon=-1;
								}
								myExtra=iExtra;
								if(myExtra>5){
									myExtra=-1;
								}
								team=iTeam;
								// Team is 1-based on the wire: 1 becomes 0, 2 becomes 1, and
								// anything else, e.g. 0 or 3, becomes the weaker team.
								team--;
								if(team<0||team>1){
									team=map.getWeakerTeam(getClient());
								}
								name=makeNameValid(sName.trim());
								// The greeting reply goes to this client before the add-object
								// message goes to everyone, then the state becomes PLAYING.
								send(srv.msgGreeting(getClient()));
								srv.sendToAll(srv.msgAddObj(getClient()));
								connectionState=ConnectionState.PLAYING;
								if(local){
									srv.networkMayNowStart();
								}
								if(srv.dedicated){
									UserInterface.get().addChat("Client "+nr+" "+getInetAddress().getHostAddress()+" connected! ("+name+")");
								}
							}else{
								System.out.println(name+" ("+nr+") has an incompatible version ("+version+").");
								clientDisconnect(DisconnectReason.WRONG_VERSION);
							}
						}
					}
					// After an incompatible version the rest of the stream goes to loopAndDispose
					// and no further messages are parsed.
					if(!FightgameAlpha.isCompatible(sVersion)){
						loopAndDispose(in);
						return;
					}
					continue;
				case Protocol.C_MSG_PINGANSWER:		//received PINGANSWER
					synchronized (lock) {
						if(checkGreeting()){
							return;
						}
						timeout=TIMEOUT_MSGS;
						if(pingSent){
							// Round trip in milliseconds: 45,000,000 ns since the request gives
							// 45.
							ping=(int)((System.nanoTime()-pingTime)/1000000);
							pingSent=false;
							nextPing=TIME_NEXT_REQUEST;
							srv.sendToAll(srv.msgPing(getClient()));
						}else{
							System.out.println("Client "+nr+" sent pinganswer without previous request. Kick!");
							clientDisconnect(DisconnectReason.PROTOCOL_ERROR);
							return;
						}
					}
					continue;
				case Protocol.C_MSG_CHAT:		//received CHATmessage
					// A one-byte length, so a chat message is at most 255 bytes.
					final int iLength=in.read();
					String sMsg=Misc.getString(in, iLength);
					synchronized (lock) {
						if(checkGreeting()){
							return;
						}
						sMsg=sMsg.trim();
						if(sMsg.length()>0){
							srv.processChat(getClient(),sMsg);
						}
						continue;
					}
				case Protocol.C_MSG_ACTION:		//received KEY
					final int key=Misc.read(in);
					final int action=Misc.read(in);
					synchronized (lock) {
						if(checkGreeting()){
							return;
						}
						doAction(key,action);
						continue;
					}
				case Protocol.C_MSG_MOUSEPOS:		//received MOUSEPOSITION
					// Two signed 16-bit coordinates.
					final short x=in.readShort();
					final short y=in.readShort();
					synchronized (lock) {
						if(checkGreeting()){
							return;
						}
						setMousePos(x,y);
					}
					continue;
				default:
					System.out.println("Server received strange message: "+msgType);
					clientDisconnect(DisconnectReason.PROTOCOL_ERROR);
					return;
				}
	        }
	        
		}
		
	}
	
	/**
	 * An empty name becomes the host name, or "[unknown]" if that lookup throws. A taken name gets
	 * a counter in front, trimmed with Misc.trimString to 16: if "Bob" and "1Bob" exist, the
	 * result is "2Bob".
	 */
	public String makeNameValid(String name){
		String out=name;
		if (name==null||name.equals("")) {
			try {
				out = connection.getInetAddress().getHostName();
			} catch (Exception ex) {
				out = "[unknown]";
			}
		}
		if(map.getPlayerByName(this, out)!=null){
			// prefix a counter to the base name until it is unique
			String base=out;
			int i=0;
			do{
				i++;
				out=Misc.trimString(i+base,16);
			}while(map.getPlayerByName(this, out)!=null);
		}
		return out;
	}
	
	public boolean isPlaying(){
		synchronized (lock) {
			return exists&&connectionState==ConnectionState.PLAYING;
		}
	}
	
	public void send(byte[] msg){
		synchronized (lock) {
			connection.send(msg);
		}
	}
	
	@Override
	public void tick(){
		super.tick();
		rotation=Misc.positionsToRotation(0, 0,tar.x,tar.y);
	}
	
	/**
	 * needsTime becomes true when the ping interval has passed but the last request is still
	 * unanswered.
	 */
	public void clientTick(){
		synchronized (lock) {
			checkTimeout();
			if(connectionState==ConnectionState.PLAYING){
				needsTime=!checkPing();
			}
		}
	}
	
	public boolean needsTime(){
		synchronized (lock) {
			return needsTime;
		}
	}
	
	public boolean isAdmin(){
		return admin;
	}
	
	public void setAdmin(boolean admin){
		this.admin=admin;
	}
	
	/**
	 * Counts in clientTick calls: 750 ticks without a greeting or ping answer causes a TIMEOUT
	 * disconnect. In DISCONNECTING, reaching zero ends the notice countdown and closes the
	 * connection.
	 */
	private boolean checkTimeout(){
		synchronized (lock) {
			timeout--;
			if(timeout<=0){
				if(connectionState==ConnectionState.DISCONNECTING){
					connection.disconnect();
					exists=false;
				}else{
					clientDisconnect(DisconnectReason.TIMEOUT);
				}
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Returns false only while a request is outstanding after the interval. Otherwise it counts
	 * nextPing down, or sends a request and records the time when it reaches zero.
	 */
	private boolean checkPing(){
		synchronized (lock) {
			if(nextPing>0){
				nextPing--;
				return true;
			}
			if(pingSent){
				return false;
			}
			pingTime=System.nanoTime();
			pingSent=true;
			nextPing=TIME_NEXT_REQUEST;
			connection.send(FGAServer.get().msgPingrequest());
			return true;
		}
	}
	
	public short getPing(){
		synchronized (lock) {
			// Clamped to fit a short; -1 (not measured) stays -1.
			return (short)(ping>Short.MAX_VALUE?Short.MAX_VALUE:ping);
		}
	}
	
	@Override
	public void kick(boolean ban){
		synchronized (lock) {
			clientDisconnect(ban?DisconnectReason.BAN:DisconnectReason.KICK);
		}
	}
	
	@Override
	public void onRemove(){
		super.onRemove();
	}
	
	/**
	 * SERVERSTOP closes at once without removePlayer. Other reasons remove the player, then either
	 * send the notice and leave TIMEOUT_REMOVE ticks for checkTimeout to close, or close now.
	 */
	public void clientDisconnect(DisconnectReason reason){
		synchronized (lock) {
			if (connectionState!=ConnectionState.DISCONNECTING) {
				connectionState=ConnectionState.DISCONNECTING;
				if(reason==DisconnectReason.SERVERSTOP){
					connection.disconnect();
					exists=false;
					this.timeout=0;
				}else{
					if(srv.dedicated){
						UserInterface.get().addChat("Client "+nr+" "+connection.getInetAddress().getHostAddress()+" disconnected!");
					}
					srv.removePlayer(nr, reason,getVersion());
					if(reason.notifyClient()){
						this.timeout=TIMEOUT_REMOVE;
						send(srv.msgDisconnect(reason));
					}else{
						connection.disconnect();
						exists=false;
						this.timeout=0;
					}
				}
			} else {
				// A second call, such as onDisconnected after a kick notice, closes at once.
				connection.disconnect();
				exists=false;
				this.timeout=0;
			}
		} 
	}
	
	private boolean needsTime,admin,pingSent,local;
	private ServerClientConnection connection;
	private ConnectionState connectionState;
	/**
	 * All timeouts and TIME_NEXT_REQUEST count clientTick calls.
	 */
	private final static int TIMEOUT_GREETING=750;
	private final static int TIMEOUT_MSGS=750;
	private final static int TIMEOUT_REMOVE=25;
	private int timeout,ping,nextPing;
	private final static int TIME_NEXT_REQUEST=25;
	private long pingTime;
	private String ip;
	private String version;
}
