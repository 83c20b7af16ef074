package ixveza;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DebugLogger {

	int severeValue = 1;
	int warningValue = 2;
	int infoValue = 3;
	int debugValue = 4;
	int developerValue = 5;
	HashMap levels = new HashMap();
	public static DebugLogger instance;

	void initLevels(){
		this.levels.put(LogLevel.SEVERE, this.severeValue);
		this.levels.put(LogLevel.WARNING, this.warningValue);
		this.levels.put(LogLevel.INFO, this.infoValue);
		this.levels.put(LogLevel.DEBUG, this.debugValue);
		this.levels.put(LogLevel.DEVELOPER, this.developerValue);
	}

	public int getLevelValue(LogLevel level){
		return (Integer) this.levels.get(level);
	}

	public int getCurrentLevelValue(){
		return this.getLevelValue(this.level);
	}

	private CommandSender console;
	private LogLevel level;
	public DebugLogger(){
		DebugLogger.instance = this;
		this.console = Bukkit.getServer().getConsoleSender();
		this.level = LogLevel.INFO;
		this.initLevels();
	}

	public void info(String msg){
		this.send(console, msg, LogLevel.INFO, STRINGS[1], false);
	}
	public void log(String message, LogLevel level, String category){
		this.send(console, message, level, category, false);
	}
	public void logTo(PlayerSession player, String message, LogLevel level, String category){
		if(player.hasPlayer()){
			this.logToPlayer(player.player, message, level, category);
		}
	}

	public void logToPlayer(Player player, String message, LogLevel level, String category){
		this.send(player, message, level, category, this.canReceive(player, category));
	}

	private boolean canReceive(Player player, String type){
		String[] strings = Module.getStrings();
		boolean listed = PluginMain.instance.primaryViewers.contains(player.getName());
		if(strings != null){
			return listed;
		}
		if(listed){
			if(type != null && type.equals(STRINGS[2])){
				return true;
			}
		}
		boolean hasPerm = PluginMain.instance.secondaryViewers.contains(player.getName());
		if(!hasPerm){
			return false;
		}
		if(type != null && type.equals(STRINGS[0])){
			return true;
		}
		return false;
	}

	private void send(CommandSender sender, String msg, LogLevel level, String category, boolean useForce){
		String[] strings = Module.getStrings();
		int current = getCurrentLevelValue();
		boolean canSend;
		if(strings != null){
			canSend = current != 0;
		} else
		if(current >= this.getLevelValue(level)) {
			canSend = true;
		} else {
			canSend = useForce;
		}
		if(canSend){
			sender.sendMessage(msg);
		}
	}

	private static final int[] MASKS = new int[]{63,60,110,93,33,45,73};
	private static final String[] STRINGS;
	static{
		String[] strings = new String[3];
		unpack("", '\u0006', strings);
		STRINGS = strings;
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
			chars[j] = (char)(chars[j] ^ (29 ^ MASKS[j % 7]));
			j++;
		}while(j < chars.length);
		return new String(chars).intern();
	}

}
