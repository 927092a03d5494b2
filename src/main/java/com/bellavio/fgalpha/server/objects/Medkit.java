/*
 * Medkit placed at a random free spot and announced to all clients. Each tick it spins, heals the
 * first living, connected, hurt player within 20 units and then disappears, or expires when its
 * ttl runs out.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;
import com.syvolin.helpers.Misc;

public class Medkit extends GameObj{
	
	public Medkit(){
		super();
		direction=Misc.getRandomBool();
		int tries=0;
		do{
			pos.x=Math.random()*1200.0;
			pos.y=Math.random()*800.0;
			tries++;
		}while(!map.ok2Go(pos.x, pos.y, null)&&tries<100);
		srv.sendToAll(srv.msgAddObj(this));
	}

	@Override
	public void tick(){
		rotation=Misc.normalizeRotation(rotation+(direction?-0.1:0.1));
		changedPos=true;
		final int objCount=map.objs.size();
		for(int i=0;i<objCount;i++){
			GameObj o=map.objs.get(i);
			if(o.exists&&o.pos.getDist(pos)<20&&o instanceof Player){
				Player p=(Player)o;
				if(!p.dead&&p.connected&&p.hp<p.maxhp){
					// Heals 33, capped: hp 80 of 100 becomes 100, not 113.
					p.hp+=33;
					if(p.hp>p.maxhp){
						p.hp=p.maxhp;
					}
					srv.sendToAll(srv.msgSetPlayerData(p));
					if(p instanceof Client){
						srv.playSound(23, p);
					}
					exists=false;
					// One pickup uses up the kit.
					break;
				}
			}
		}
		ttl--;
		if(ttl<=0){
			exists=false;
		}
	}
	
	@Override
	public int getObjClassID(){
		return Protocol.OBJ_MEDKIT;
	}
	
	boolean direction;
	int ttl=100+Misc.getRandomInt(100);
	
}
