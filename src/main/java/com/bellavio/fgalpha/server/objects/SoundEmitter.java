/*
 * A delayed one-shot sound object: it counts ticks down, broadcasts a single msgSound with its
 * type, volume, balance, position and radius, and then removes itself.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;
import com.bellavio.fgalpha.server.FGAServer;
import com.syvolin.helpers.Vector2D;

public class SoundEmitter extends GameObj {
	private int time, sound;
	private float radius, volume, balance;
	private int type;

	public SoundEmitter(int sound, int ticks, GameObj base, float radius) {
		this(sound, ticks, base.pos, radius);
	}

	/**
	 * Only the position at construction is copied; the emitter does not follow the base
	 * afterwards.
	 */
	public SoundEmitter(int sound, int ticks, Vector2D base, float radius) {
		// Position-based emitters always use SOUND_POSITION.
		this(Protocol.SOUND_POSITION, sound, ticks);
		pos.x = base.x;
		pos.y = base.y;
		this.radius = radius;
	}

	public SoundEmitter(int type, int sound, int ticks) {
		this.volume = 1f;
		this.balance = 0f;
		this.radius = 300f;
		this.type = type;
		this.sound = sound;
		this.time = ticks;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	@Override
	public void tick() {
		time--;
		// The test is < 0, so the sound fires on tick ticks + 1; a count of 7 plays on the 8th
		// tick.
		if (time < 0) {
			FGAServer.get().sendToAll(FGAServer.get().msgSound(type, sound, volume, balance, (float) pos.x, (float) pos.y, radius));
			exists = false;
		}
	}

	@Override
	public boolean serverside() {
		return true;
	}

	@Override
	public int getObjClassID() {
		return -1;
	}
}
