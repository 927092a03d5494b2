package com.bellavio.fgalpha.client.objects;

import com.bellavio.fgalpha.Protocol;
import com.bellavio.fgalpha.client.Gamestate;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.Vector2D;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Represents a client-sided GameObject
 *
 */
public abstract class ClientObj implements Renderable {

	public int id;
	public boolean visible;

	//current position and rotation
	public Vector2D pos = new Vector2D(0, 0);
	public double rotation;

	//the client-specific part of the gamestate
	public static Gamestate gs;

	public ClientObj() {
		visible = true;
	}

	public void setPos(double x, double y, double rot) {
		this.pos.x = x;
		this.pos.y = y;
		this.rotation = rot;
	}

	/**
	 * Rotation is sent as a short, scaled so that Short.MAX_VALUE equals 2PI; this converts it to radians
	 */
	public static double makeRotation(short r) {
		// Short.MAX_VALUE (32767) maps to 2π, so 16384 gives about π. Negative shorts give
		// negative angles.
		double rot = (double) r / Short.MAX_VALUE;
		rot = rot * 2 * Math.PI;
		return rot;
	}

	/**
	 * Init data from byte data that was received from the server
	 */
	public void init(DataInputStream in) throws IOException {
		// The read order (int id, two floats, short rotation, flag byte) must match the server's
		// writer. Subclasses read their own fields after this.
		id = in.readInt();
		pos.x = in.readFloat();
		pos.y = in.readFloat();
		rotation = makeRotation(in.readShort());
		// Bit 0 of the unpacked flag byte is visibility.
		visible = Misc.readByte(in.readByte())[0];
	}

	/**
	 * Create by classid
	 */
	public static ClientObj create(int classid, DataInputStream in) throws IOException {
		ClientObj o = null;
		switch (classid) {
			case Protocol.OBJ_PLAYER:
				o = new Player();
				break;
			case Protocol.OBJ_PROJECTILE:
				o = new Projectile();
				break;
			case Protocol.OBJ_MEDKIT:
				o = new Medkit();
				break;
			// An unknown classid returns null without reading, so that object's bytes stay unread
			// in the stream.
			default:
				System.out.println("WARNING: Server sent obj class " + classid + ", which is not defined");
		}
		if (o != null)
			o.init(in);
		return o;
	}
}
