/*
 * Base of every server game object: constructing one adds it to the shared static map.objs and
 * gives it the lowest free id, so map and srv must be set before any object is built. allInfo
 * writes the common fields a client needs to show the object, and onRemove announces removal
 * unless the object is server-only.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.server.FGAServer;
import com.bellavio.fgalpha.server.Map;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.Vector2D;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class GameObj{

	public static Map map;
	public static FGAServer srv;
	
	public GameObj(){
		sounds=new ArrayList<SoundEmitter>();
		map.objs.add(this);
		exists=true;
		pos=new Vector2D(0, 0);
		vel=new Vector2D(0, 0);
		visible=true;
		changedPos=true;
	}
	
	public boolean changedPos(){
		return changedPos;
	}
	
	public void resetChangedPos(){
		changedPos=false;
	}
	
	public void tick(){
		
	}
	
	public short getRotationForClient(){
		rotation=Misc.normalizeRotation(rotation);
		// Scales radians to a short: π gives 16383, half of 32767 with the fraction dropped.
		return (short) (rotation/(2*Math.PI)*Short.MAX_VALUE);
	}
	
	public boolean exists(){
		return exists;
	}
	
	public void onRemove(){
		if(!serverside()){
			srv.sendToAll(srv.msgRemoveObj(this));
		}
	}
	
	public boolean serverside(){
		return false;
	}
	
	/**
	 * Lowest unused id: with 0, 1 and 3 taken it returns 2. It runs from the id field initializer,
	 * before the constructor adds this object to map.objs.
	 */
	private int getNewID(){
		int i=0;
		while(map.getObjByID(i)!=null){
			i++;
		}
		return i;
	}
	
	/**
	 * Layout: class id byte, int id, float x, float y, short rotation, visibility byte.
	 */
	public void allInfo(DataOutputStream out) throws IOException {
		out.write(getObjClassID());
		out.writeInt(id);
		out.writeFloat((float)pos.x);
		out.writeFloat((float)pos.y);
		out.writeShort(getRotationForClient());
		out.writeByte(Misc.buildByte(visible));
	}
	
	public abstract int getObjClassID();
	
	protected List<SoundEmitter> sounds;
	public Vector2D pos,vel;
	public double rotation;
	protected boolean exists;
	protected boolean visible;
	protected boolean changedPos;
	public final int id=getNewID();
	
}
