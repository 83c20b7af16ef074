package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class PlayerTimestampListener extends PacketAdapter {
	
	final PluginMain owner;

	// Setting name, stored XOR-encoded.
	private static final String settingKey = decode("", 126, 90, 114, 67, 124, 45, 104, 53);

	PlayerTimestampListener(PluginMain owner, Plugin plugin, ListenerPriority listenerPriority,
					   PacketType[] packetTypes) {
		super(plugin, listenerPriority, packetTypes);
		this.owner = owner;

	}

	@Override
	public void onPacketReceiving(PacketEvent event) {
		String[] flags = Module.getStrings();
		// Check if the player timestamp check should be handled based on settings
		boolean enabled = PluginMain.configManager.getBoolean(settingKey, true);
		if (!enabled) {
			return; // Skip processing if the setting is disabled
		}
		try {
			PlayerData data = PlayerData.getData(event.getPlayer());
            if (flags == null) {
                if (data == null) {
                    return;
                }
                data.respawned = true;
            }
			data.respawnRequestTime=System.nanoTime();
		} catch (Exception ignored) {}
	}

	// Decodes a string XOR-masked with the seed and a seven-value key cycle
	private static String decode(String encoded, int seed, int... keys) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 0) return null;
		int index = 0;
		do {
			chars[index] = (char) (chars[index] ^ (seed ^ keys[index % 7]));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
