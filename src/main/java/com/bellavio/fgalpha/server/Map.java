/*
 * Loads a tile map from a text file, then merges wall tiles into rectangles and adds four border
 * strips around the map. Movement and bullet checks test shapes against those rectangles and then
 * test the tile under the point. The map owns the shared list of game objects, ticks and removes
 * them each round, and schedules a medkit through a countdown. It also chooses spawn positions,
 * balances teams and finds players by name or number. Each tile is 50 world units square, so world
 * coordinates divide by 50 to index map[x][y].
 */
package com.bellavio.fgalpha.server;

import com.bellavio.fgalpha.server.objects.Client;
import com.bellavio.fgalpha.server.objects.GameObj;
import com.bellavio.fgalpha.server.objects.Medkit;
import com.bellavio.fgalpha.server.objects.Player;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.Vector2D;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

public class Map {
	public String name;
	public String uiName;
	
	/**
	 * Indexed as map[x][y], with tile codes 1 and 2 blocking movement, 0 and 3 passable, and 2
	 * passable for bullets.
	 */
	public byte[][] map;
	public Spawn[] spawns;
	public Spawn[] teamspawns;
	
	/**
	 * Wall rectangles in world units plus the four border strips; ok2Go rejects any shape that
	 * intersects one of them.
	 */
	private Rectangle[] worldCollBox;
	
	public class Spawn {
		public int x, y;
		
		public Spawn(int x, int y){
			this.x = x;
			this.y = y;
		}
	}
	
	public List<GameObj> objs;
	public List<Player> players;
	
	/**
	 * Ticks left until a new medkit is created; it only counts down while positive, so it stays at
	 * 0 while a medkit exists.
	 */
	private int timeToNextMedkit = 25;
	private Medkit medkit;
	
	public FGAServer srv;
	
	public Map(String name) throws Exception {
		players = new ArrayList<Player>();
		objs = new ArrayList<GameObj>();
		
		// The classpath resource is tried first and the plain file path is used only when that
		// gives nothing.
		String[] file = Misc.loadFileAsStringArray("/res/server/maps/"+name+".txt");
		if(file == null || file.length == 0) file = Misc.loadFileAsStringArray("maps/"+name+".txt");
		
		uiName = file[1];
		this.name = name;
		
		int w = Misc.getAsInt(file[4]);
		int h = Misc.getAsInt(file[5]);
		
		map = new byte[w][h];
		
		for(int y = 0; y < h; y++){
			for(int x = 0; x < w; x++){
				// Rows start at file index 8, and each character is read as a single-digit tile
				// code.
				char c = file[8 + y].charAt(x);
				map[x][y] = (byte)Misc.getAsInt(c+"");
			}
		}
		
		// With height h, the spawn count sits at index 8+h+2 and spawns follow it. For h=10 and 3
		// spawns, the count is at 20 and the spawns at 21 to 23.
		int nSpawns = Misc.getAsInt(file[8+h+2]);
		spawns = new Spawn[nSpawns];
		for(int i = 0; i < nSpawns; i++){
			String coords = file[8+h+3+i];
			int comma = coords.indexOf(',');
			spawns[i] = new Spawn(Misc.getAsInt(coords.substring(0, comma)),Misc.getAsInt(coords.substring(comma+1)));
		}

		//teamspawns
		teamspawns = new Spawn[2];
		for(int i = 0; i < teamspawns.length; i++){
			// Exactly two team spawns follow after one more gap line, so in the same example they
			// are read from indexes 26 and 27.
			String coords = file[8+h+5+i+nSpawns];
			int comma = coords.indexOf(',');
			teamspawns[i] = new Spawn(Misc.getAsInt(coords.substring(0, comma)),Misc.getAsInt(coords.substring(comma+1)));
		}
		
		//Collision boxes
		List<Rectangle> collBoxes = new ArrayList<Rectangle>();
		boolean[][] collBoxFilled = new boolean[w][h];
		
		for(int y = 0; y < h; y++){
			for(int x = 0; x < w; x++){
				// Each unclaimed wall tile seeds a box that grows greedily, first downward and
				// then rightward, and is retried after every step until neither direction fits.
				if((map[x][y] == 1 || map[x][y] == 2) && !collBoxFilled[x][y]){
					int biggestW = 1, biggestH = 1, biggest = 1, size = 1;
					
					int wW = 1, wH = 1;
					
					do {
						if(canGetWall(x, y, wW, wH+1, collBoxFilled)){
							wH++;
							size = wW * wH;
							
							// biggest stays 1, so every accepted growth replaces the recorded size
							// and the box ends at its last accepted dimensions.
							if(size > biggest){
								biggestW = wW;
								biggestH = wH;
							}
							
							continue;
						}
						
						if(canGetWall(x, y, wW+1, wH, collBoxFilled)){
							wW++;
							size = wW * wH;
							
							if(size > biggest){
								biggestW = wW;
								biggestH = wH;
							}
							
							continue;
						}
						
						//No more expandings
						break;
					} while (true);
					
					// A 2x2 block of walls at tile (0,0) grows to 1x2 and then 2x2, which gives
					// the rectangle (0,0,100,100).
					collBoxes.add(new Rectangle(x*50, y*50, biggestW*50, biggestH*50));
					
					for(int dx = 0; dx < biggestW; dx++){
						for(int dy = 0; dy < biggestH; dy++){
							// Marking the covered tiles stops later seeds from creating
							// overlapping boxes for the same walls.
							collBoxFilled[x+dx][y+dy] = true;
						}
					}
				}
			}
		}
		
		// These four 10-unit strips sit just outside the map edges, so a collision shape cannot
		// leave the map.
		collBoxes.add(new Rectangle(-10, -10, w*50+20, 10));
		collBoxes.add(new Rectangle(-10, h*50, w*50+20, 10));
		collBoxes.add(new Rectangle(-10, 0, 10, h*50));
		collBoxes.add(new Rectangle(w*50, 0, 10, h*50));

		worldCollBox = new Rectangle[collBoxes.size()];
		collBoxes.toArray(worldCollBox);
	}
	
	/**
	 * Returns true only if the whole w by h area starting at (sx,sy) lies on the map, holds only
	 * wall tiles, and contains no tile already claimed.
	 */
	private boolean canGetWall(final int sx, final int sy, final int w, final int h, boolean[][] fill){
		for(int x = sx; x < sx + w; x++){
			if(x >= map.length) return false;
			
			for(int y = sy; y < sy + h; y++){
				if(y >= map[0].length) return false;
				
				if(map[x][y] != 1 && map[x][y] != 2) return false;
				if(fill[x][y] == true) return false;
			}
		}
		
		return true;
	}
	
	public GameObj getObjByID(int id){
		int count = objs.size();
		for(int i = 0; i < count; i++){
			GameObj o = objs.get(i);
			if(o.id == id) return o;
		}
		
		return null;
	}
	
	public void tick(){
		// Changed positions are reset for every object before any object ticks, so one object's
		// tick cannot have its change cleared later in the same round.
		for(int i = 0; i < objs.size(); i++){
			objs.get(i).resetChangedPos();
		}

		for(int i = 0; i < objs.size(); i++){
			GameObj obj = objs.get(i);
			
			// Objects are removed both when already gone and when they vanish during their own
			// tick. The i-- keeps the loop from skipping the element that shifts into slot i.
			if(!obj.exists()){
				obj.onRemove();
				objs.remove(i);
				i--;
			}else{
				obj.tick();
				if(!obj.exists()){
					obj.onRemove();
					objs.remove(i);
					i--;
				}
			}
		}
		
		if(medkit != null && !medkit.exists()){
			medkit = null;
			// After a medkit disappears, the next one waits 70 ticks plus Misc.getRandomInt(50).
			timeToNextMedkit = 70 + Misc.getRandomInt(50);
		}
		
		if(timeToNextMedkit > 0){
			timeToNextMedkit--;
			
			if(timeToNextMedkit == 0){
				medkit = new Medkit();
			}
		}
	}
	
	public boolean ok2Go(double x, double y, Shape collBox){
		return ok2Go(x, y, false, collBox);
	}
	
	/**
	 * The shape test runs first, then the point test. For example, x=125 and y=60 reads tile
	 * map[2][1]. Points outside the map return false.
	 */
	public boolean ok2Go(double x, double y, boolean bullet, Shape collBox){
		if(collBox != null){
			int count = worldCollBox.length;
			
			for(int i = 0; i < count; i++){
				if(collBox.intersects(worldCollBox[i])) return false;
			}
		}
		
		if(x < 0 || y < 0 || x >= map.length * 50.0f || y >= map[0].length * 50.0f)
			return false;
		
		byte tile = map[(int)(x/50.0f)][(int)(y/50.0f)];
		
		if(tile == 0 || tile == 3 || (bullet && tile == 2)) return true;
		
		return false;
	}
	
	public void randomSpawn(Player p){
		// In gamemode 1, a player respawns inside the 50-unit tile of a random living, connected
		// teammate, offset 5 to under 45 units. The team spawn is used only when no such teammate
		// exists.
		if(srv.getGamemode() == 1){
			List<Player> playerspawns = new ArrayList<Player>();
			
			int count = objs.size();
			
			for(int i = 0; i < count; i++){
				GameObj o = objs.get(i);
				if(!(o instanceof Player)) continue;
				
				Player pl = (Player) o;
				if(p == pl || !pl.exists() || !pl.isConnected() ||pl.isDead() ||pl.getTeam() != p.getTeam()) continue;
				playerspawns.add(pl);
			}
			
			if(playerspawns.size() == 0){
				int team = p.getTeam();
				
				// Out-of-range team numbers are clamped to 0 or 1 so they can index the two team
				// spawns.
				if(team < 0) team = 0;
				else if(team > 1) team = 1;
				
				p.pos.x = teamspawns[team].x * 50 + 5 + (Math.random() * 40);
				p.pos.y = teamspawns[team].y * 50 + 5 + (Math.random() * 40);
				return;
			}
			
			Player pl = (Player)playerspawns.get(Misc.getRandomInt(playerspawns.size()));
			p.pos.x = Math.floor(pl.pos.x / 50.0) * 50 + 5 + (Math.random() * 40);
			p.pos.y = Math.floor(pl.pos.y / 50.0) * 50 + 5 + (Math.random() * 40);
			return;
		}
		
		// Without spawns, the player is put at the origin and a message is printed instead of
		// failing on an empty array.
		if(spawns == null || spawns.length == 0){
			p.pos.x = 0;
			p.pos.y = 0;
			
			System.out.println("No spawns -> 0,0");
			return;
		}
		
		Spawn s = spawns[Misc.getRandomInt(spawns.length)];
		p.pos.x = s.x * 50 + 5 + (Math.random() * 40);
		p.pos.y = s.y * 50 + 5 + (Math.random() * 40);
	}

	public int countNonServersided() {
		int n = 0;
		
		int count = objs.size();
		
		for(int i = 0; i < count; i++){
			if(!objs.get(i).serverside()) n++;
		}
		
		return n;
	}

	/**
	 * Counts connected players other than pl, treating any team other than 0 as team 1. It returns
	 * the smaller team, or a random one of the two on a tie.
	 */
	public int getWeakerTeam(Player pl) {
		int team0Count = 0, team1Count = 0;
		
		int count = objs.size();
		
		for(int i = 0; i < count; i++){
			GameObj o = objs.get(i);
			
			if(o instanceof Player){
				Player p = (Player) o;
				
				if(pl != p && p.exists() && p.isConnected()){
					if(p.getTeam() == 0){
						team0Count++;
					}else{
						team1Count++;
					}
				}
			}
		}
		
		return (team0Count < team1Count ? 0 : (team0Count > team1Count ? 1 : Misc.getRandomInt(2)));
	}

	/**
	 * True only for in-bounds positions whose tile code is 3.
	 */
	public boolean isRoad(Vector2D pos){
		if(!(pos.x < 0 || pos.y < 0 || pos.x >= map.length * 50.0f || pos.y >= map[0].length * 50.0f)){
			
			if(map[((int)pos.x)/50][((int)pos.y)/50] == 3){
				return true;
			}
		}
		
		return false;
	}
	
	public Player getPlayerByName(Client client, String playerName) {  //1. paramter: außen vor lassen. -> null
        GameObj o;
        Player p;

		int count = objs.size();
		
		for(int i = 0; i < count; i++){
			o = objs.get(i);
			
			// The client is skipped by identity, and names must match exactly, including case.
			if(o.exists() && o != client && o instanceof Player) {
                p = (Player)o;
                if(p.getName().equals(playerName)) {
                    return p;
                }
            }
		}

		return null;
	}
	
    public Player getPlayerByNr(int nr) {
        GameObj o;
        Player p;

        int count = objs.size();

        for(int i = 0; i < count; i++){
            o = objs.get(i);

            if(o.exists() && o instanceof Player) {
                p = (Player)o;
                if(p.getNr() == nr) {
                    return p;
                }
            }
        }

        return null;
    }
	
	public static class PathNode {
	}
}
