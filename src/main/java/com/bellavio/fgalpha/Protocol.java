/*
 * Shared numeric codes for the client–server protocol, held only as constants: message IDs for
 * each direction, identify strings for each side, weapon, object, extra and sound codes, and the
 * reasons a player is removed. Client message IDs run from 1 to 5 and server IDs from 127 to 146,
 * so the two directions never share a number. Neither Protocol nor RemoveReason can be
 * instantiated, because both constructors are private.
 */
package com.bellavio.fgalpha;

public class Protocol {
	
	//C_MESSAGE_NAME from Client -> Server & S_MESSAGE_NAME from Server -> Client
	
	//  C_*				C_C_*		S_*				S_C_*
	//	1  greeting		4  action	127 greeting	130 setplayerdata
	//	2  pingAnswer	5  mousePos	128 pingRequest	131 removePlayer
	//	3  chat						129 ping		132 disconnect
	//									133 serverfull
	//									134 setpos
	//									135 connecting
	//									136 lagger
	//									137 laggerend
	//									138 sound
	//									139 setplayerdata2
	//									140 removeobj
	//									141 addobj
	//									142 chat
	//									143 killFeed
	//									144 hitMarker
	//									145 misc
	//									146 setname
	
	public static final int C_MSG_GREETING = 1;
	public static final int C_MSG_PINGANSWER = 2;
	public static final int C_MSG_CHAT = 3;
	public static final int C_MSG_ACTION = 4;
	public static final int C_MSG_MOUSEPOS = 5;
	
	/**
	 * New server messages must stay clear of the client range; the list in the comment above has
	 * to be updated with each new ID.
	 */
	public static final int S_MSG_GREETING = 127;
	public static final int S_MSG_PINGREQUEST = 128;
	public static final int S_MSG_PING = 129;
	public static final int S_MSG_SETPLAYERDATA = 130;
	public static final int S_MSG_REMOVEPLAYER = 131;
	public static final int S_MSG_DISCONNECT = 132;
	public static final int S_MSG_SERVERFULL = 133;
	public static final int S_MSG_SETPOS = 134;
	public static final int S_MSG_CONNECTING = 135;
	public static final int S_MSG_LAGGER = 136;
	public static final int S_MSG_LAGGEREND = 137;
	public static final int S_MSG_SOUND = 138;
	public static final int S_MSG_SETPLAYERDATA2 = 139;
	public static final int S_MSG_REMOVEOBJ = 140;
	public static final int S_MSG_ADDOBJ = 141;
	public static final int S_MSG_CHAT = 142;
	public static final int S_MSG_KILLFEED = 143;
	public static final int S_MSG_HITMARKER = 144;
	public static final int S_MSG_MISC = 145;
	public static final int S_MSG_SETNAME = 146;
	
	public static final String S_IDENTIFY = "FGA Server";
	public static final String C_IDENTIFY = "FGA Client";
	
	/**
	 * These values index the array built by getWeapons, so they must stay contiguous from 0 and
	 * below 4, because slot 4 there holds "Random".
	 */
	public static final int WEAPON_ASSAULT = 0;
	public static final int WEAPON_SHOTGUN = 1;
	public static final int WEAPON_SNIPER = 2;
	public static final int WEAPON_MK14 = 3;
	
	public static final int OBJ_PLAYER = 1;
	public static final int OBJ_PROJECTILE = 2;
	public static final int OBJ_MEDKIT = 3;
	
	
	/**
	 * These values index the seven-slot array built by getExtras, where slot 6 holds "Random", so
	 * they must stay between 0 and 5.
	 */
	public static final int EXTRA_RESISTANCE = 0;
	public static final int EXTRA_AIMING = 1;
	public static final int EXTRA_AMMO = 2;
	public static final int EXTRA_SCOUT = 3;
	public static final int EXTRA_DAMAGE = 4;
	public static final int EXTRA_SPEED = 5;
	
	public static final int SOUND_GLOBAL = 0;
	public static final int SOUND_POSITION = 1;
	
	public static class RemoveReason {
		public static final int REASON_KICK = 0;
		public static final int REASON_BAN = 1;
		public static final int REASON_PROTOCOL_ERROR = 2;
		public static final int REASON_TIMEOUT = 3;
		public static final int REASON_LEFT = 4;
		public static final int REASON_CONNECTION_LOST = 5;
		public static final int REASON_WRONG_VERSION = 6;
		public static final int REASON_UNKNOWN = 255;
		
		private RemoveReason() {}
		
		/**
		 * The version argument is used only for REASON_WRONG_VERSION. Any other code, including
		 * REASON_UNKNOWN, falls to the default branch: reason 255 for name "X" gives "X got
		 * disconnected because of reason 255!".
		 */
		public static String makeMessage(int reason, String name, String version) {
			switch(reason) {
			case(REASON_KICK):
				return name + " has been kicked!";
			case(REASON_BAN):
				return name + " has been banned!";
			case(REASON_PROTOCOL_ERROR):
				return name + " was kicked due to a protocol error!";
			case(REASON_TIMEOUT):
				return name + " timed out!";
			case(REASON_LEFT):
				return name + " left the game!";
			case(REASON_CONNECTION_LOST):
				return name + " lost connection!";
			case(REASON_WRONG_VERSION):
				return name + " has a wrong version (" + version + ") and can not connect!";
			default:
				return name + " got disconnected because of reason " + reason + "!";
			}
		}
		
		
	}

	private Protocol() {}

}
