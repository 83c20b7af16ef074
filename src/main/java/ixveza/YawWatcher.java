package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class YawWatcher extends Module implements Listener{

	public static YawWatcher instance;

	List packetTypes;
	
	public YawWatcher(String name, String configKey) {
		super(name, configKey, strings[4]);
		super.register(this);
		instance = this;
	}

	@Override
	public void onDisable() {

	}

	@Override
	public void onSetup() {
		packetTypes = new ArrayList();
		packetTypes.add(strings[6]);
		packetTypes.add(strings[8]);
		packetTypes.add(strings[0]);
		Iterable<PacketType> types = PacketType.values();
		System.out.println(strings[1] + types.toString());
		for (PacketType type : types) {
	        if (!type.isClient()) {
	            continue;
	        }
	        if (type.isSupported()) {
	        	protocolManager.addPacketListener(new PacketHistoryRecorder(this, PluginMain.instance, ListenerPriority.NORMAL, new PacketType[] { type }));
	        }
	    }
	}
	
	ArrayList angleDeltas = new ArrayList();
	
	@EventHandler
	public void onEntityDamage(EntityDamageByEntityEvent e) {
		if (! (e.getDamager() instanceof Player))
			return;
		Player p = (Player) e.getDamager();
		PlayerData pd = PlayerData.getData(p);
		float lastPitch = 0;
		float lastYaw = 0;
		
		float lastPacketPitch = 0;
		float lastPacketYaw = 0;
		boolean firstRun = false;
		ArrayList deltas = new ArrayList();
		for (Object entry : pd.interactHistory) {
			PacketContainer pc = (PacketContainer) entry;
			float pitch = pc.getFloat().read(0);
			float yaw = 180 + pc.getFloat().read(1);
			
			// Remember the rotation of the first packet
			if (!firstRun) {
				lastPitch = pitch;
				lastYaw = yaw;
				firstRun = true;
				// the first packet only sets where the deltas start from
				lastPacketPitch = pitch;
				lastPacketYaw = yaw;
				continue;
			}
			
			double yawDelta = angleDifference(pitch, lastPacketPitch);
			double pitchDelta = angleDifference(yaw, lastPacketYaw);
			
			deltas.add(Math.abs(yawDelta) + Math.abs(pitchDelta));
			lastPacketPitch = pitch;
			lastPacketYaw = yaw;
		}
		double avgPacketNextInteractDelta = Math.abs(core.average(deltas));
		double avgYDelta = angleDifference(lastPitch, lastPacketPitch);
		double avgPDelta =  angleDifference(lastYaw, lastPacketYaw);
		double heuristic = (Math.abs(avgYDelta) + Math.abs(avgPDelta)) / avgPacketNextInteractDelta;
		if (Double.isNaN(heuristic)) return;
		if (avgPacketNextInteractDelta > 0.1)
			p.sendMessage(strings[3] + heuristic);
	}
	
	public double angleDifference(double a1, double a2) {
		double diff = Math.abs(a1 - a2) % 360;
		return  diff > 180 ? 360 - diff : diff;
	}

	@Override
	public void onPlayer(Player p) {
		yawChanges.remove(p.getName());
	}
	
	// each player's violations and previous value, by name
	HashMap<String, double[]> yawChanges = new HashMap<>();
	
	// Flags a change against the player's previous value that lies between 0.2 and 1.0
	public void checkYawChange(Player p, double nextYawDelta) {
		double[] state = yawChanges.computeIfAbsent(p.getName(), name -> new double[2]);
		double violations = state[0];
		double lastYaw = state[1];
		p.sendMessage(strings[5] + nextYawDelta);
		boolean flagged = false;
		if (Math.abs(nextYawDelta - lastYaw) < 1.0 && Math.abs(nextYawDelta - lastYaw) > 0.2) {
			flagged = true;
		}
		if (flagged)
			violations++;
		else 
			violations -= 0.75;
		p.sendMessage(strings[2] + violations);
		if (violations > 8) {
			p.sendMessage(strings[7]);
			violations = 0;
		} else if (violations < 0)
			violations = 0;
		state[0] = violations;
		state[1] = nextYawDelta;
	}
	
	private static final String[] strings;

	// Decodes the string table
	static {
	    String[] decoded = new String[9];
	    int count = 0;
	    String data = "";
	    int length = data.length();
	    char chunkLength = '\u0006';
	    int pos = -1;
	    int key = 28;
	    boolean lastBlock = false;
	    while (length > 0) {
	      pos++;
	      String chunk = data.substring(pos, pos + chunkLength);
	      char[] chars = chunk.toCharArray();
	      int index = 0;
	      do {
	        int mask;
	        switch (index % 7) {
	          case 0:
	            mask = 9;
	            break;
	          case 1:
	            mask = 89;
	            break;
	          case 2:
	            mask = 126;
	            break;
	          case 3:
	            mask = 113;
	            break;
	          case 4:
	            mask = 127;
	            break;
	          case 5:
	            mask = 79;
	            break;
	          default:
	            mask = 89;
	            break;
	        }
	        chars[index] = (char) (chars[index] ^ (key ^ mask));
	        index++;
	      } while (index < chars.length);
	      decoded[count++] = new String(chars).intern();
	      pos += chunkLength;
	      if (pos < length) {
	        chunkLength = data.charAt(pos);
	        continue;
	      }
	      if (lastBlock) {
	        break;
	      }
	      data = "";
	      length = data.length();
	      chunkLength = '\u0005';
	      pos = -1;
	      key = 8;
	      lastBlock = true;
	    }
	    strings = decoded;
	}
}
