package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.server.Map;
import com.syvolin.helpers.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a bot player by timers. Every 25 or more ticks it resets its keys, may pick a new target
 * and presses random actions. Each tick it turns toward the target's direction and decides whether
 * to press or release action 4. Names come from a shared static pool that hands each name out
 * once.
 */
public class AI extends Player {
	/**
	 * Ticks until the next decision. The block only runs while this is positive, and respawn sets
	 * it to 25.
	 */
	protected int next;
	protected double tarRot;
	protected List<Map.PathNode> path = new ArrayList<Map.PathNode>();
	protected Player target;
	/**
	 * Countdown after a press of action 4; when it reaches 0, action 4 is released.
	 */
	protected int nextShoot;
	
	public AI(int nr) {
		super(nr);
		
		pos.x = Math.random() * 100;
		pos.y = Math.random() * 100;
		
		name = getRandomAiName();
	}

	@Override
	public void tick() {
		super.tick();
		
		if(dead) return;
		
		// Turns by at most a 0.1 step toward tarRot each tick instead of snapping to it.
		rotation += Misc.rotateStep(rotation, tarRot, 0.1);
		
		if(next > 0){
			next--;
			
			if(next == 0){
				resetKeys();
				
				// A target that is no longer valid is always replaced, and a valid one is replaced
				// with a 1 in 3 chance.
				if(!isValidTarget(target) || Misc.getRandomInt(3) == 0) target = getNewTarget();
				
				next = 25 + Misc.getRandomInt(50);
				
				if(target == null){
					tarRot = Math.random() * Math.PI * 2;
				}
				
				if(Misc.getRandomBool()){
					if(Misc.getRandomBool()) doAction(0, 1);
					else doAction(1, 1);
				}
				
				if(Misc.getRandomBool()){
					if(Misc.getRandomBool()) doAction(2, 1);
					else doAction(3, 1);
				}
			}
		}
		
		if(target != null) tarRot = Misc.positionsToRotation(pos.x, pos.y, target.pos.x, target.pos.y);
	
		if(nextShoot > 0){
			nextShoot--;
			
			if(nextShoot == 0) doAction(4, 0);
		}
		
		// With an MK14, action 4 is set to a random 0 or 1 every tick. Other weapons press it by
		// chance and release it 10 or more ticks later through nextShoot.
		if(weapon instanceof MK14){
			doAction(4, Misc.getRandomInt(2));
		}else if((target != null && Misc.getRandomInt(50) == 0) || ((weapon instanceof Sniper && Misc.getRandomInt(40) == 0) || (target == null && Misc.getRandomInt(100) == 0))){
			nextShoot = 10 + Misc.getRandomInt(50);
			
			doAction(4, 1);
		}
	}
	
	@Override
	protected void respawn(){
		super.respawn();
		resetKeys();
		path.clear();

		next = 25;
		tarRot = rotation;
	}

	protected Player getNewTarget(){
		List<Player> pls = new ArrayList<Player>();
		
		int count = map.objs.size();
		
		for(int i = 0; i < count; i++){
			GameObj o = map.objs.get(i);
			
			if(o instanceof Player){
				Player p = (Player) o;
				
				if(isValidTarget(p)) pls.add(p);
			}
		}
		
		if(pls.size() == 0) return null;
		else return pls.get(Misc.getRandomInt(pls.size()));
	}
	
	/**
	 * A target must be another connected, living, unprotected player within distance 400. A bot
	 * with team -1 may target anyone, and otherwise only players of other teams.
	 */
	protected boolean isValidTarget(Player p){
		return (p != null && p != this && p.connected && !p.dead && (team == -1 || p.team != team) && p.protection == 0 && p.pos.getDist(pos) < 400);
	}

	private static List<String> aiNameList = new ArrayList<String>();
	
	static{
		reinitNames();
	}

	public static void reinitNames() {
		aiNameList.clear();
		
		aiNameList.add("Günther");
		aiNameList.add("Thorsten");
		aiNameList.add("Reinhard");
		aiNameList.add("Winfried");
		aiNameList.add("Piet");
		aiNameList.add("Theodor");
		
		aiNameList.add("Rudolf");
		aiNameList.add("Sepp");
		aiNameList.add("Kasimir");
		aiNameList.add("Gudrun");
		aiNameList.add("Lukas");
		aiNameList.add("Thomas");
		aiNameList.add("Quentin");
		aiNameList.add("Samuel");
		aiNameList.add("Wilhelm");
		aiNameList.add("Rosalinde");
		aiNameList.add("Siegmund");
		aiNameList.add("Horst");
		aiNameList.add("Kurt");
		aiNameList.add("Udo");
		aiNameList.add("Hildegard");

		aiNameList.add("Peter");
		aiNameList.add("Hans");
		aiNameList.add("Jörg");
		aiNameList.add("Norbert");
		aiNameList.add("Hagen");
	}

	private String getRandomAiName() {
		int count = aiNameList.size();
		
		if(count == 0) return "AI"+nr;
		
		// Removing the chosen name keeps bots from sharing names until reinitNames refills the
		// pool. Once the pool is empty, bots fall back to "AI" plus their number.
		return aiNameList.remove(Misc.getRandomInt(count));
	}
}
