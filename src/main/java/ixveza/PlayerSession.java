package ixveza;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerSession {

	private static final int[] MASKS = new int[]{44,52,104,30,38,34,69};
	private static final String[] STRINGS;

	static{
		String[] strings = new String[2];
		unpack("", '\u0002', strings);
		STRINGS = strings;
		instances = new HashSet();
	}

	public PlayerSession(Player player){
		if(Module.getStrings() != null){
			this.player = player;
			return;
		}
		this.name = STRINGS[0];
		if(player == null){
			this.name = STRINGS[1];
			this.player = null;
			this.data = PlayerData.fromName(name);
			instances.add(this);
		}else{
			this.player = player;
		}
	}

	public void unregister(){
		instances.remove(this);
	}

	public boolean hasPlayer(){
		if(this.player != null){
			return true;
		}
		return false;
	}
	public Location getLocation(){
		if(Module.getStrings() != null) {}else
		if(hasPlayer()){
			return player.getLocation();
		}
		return location;
	}
	public String getName(){
		if(Module.getStrings() != null) {}else
		if(hasPlayer()){
			return player.getName();
		}
		return name;
	}

	// Splits the packed literal into length-prefixed parts and unmasks each part
	private static void unpack(String packed, int length, String[] out){
		int count = 0;
		int index = 0;
		while(packed.length() > 0){
			out[count++] = unmask(packed.substring(index, index + length));
			index += length;
			if(index >= packed.length()){
				return;
			}
			length = packed.charAt(index);
			index++;
		}
	}

	private static String unmask(String part){
		char[] chars = part.toCharArray();
		int j = 0;
		do{
			chars[j] = (char)(chars[j] ^ (124 ^ MASKS[j % 7]));
			j++;
		}while(j < chars.length);
		return new String(chars).intern();
	}

	public Player player;
	public PlayerData data;
	public Location location;
	public String name;

	public static Set instances;

}
