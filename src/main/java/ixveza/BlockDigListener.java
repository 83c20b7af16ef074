/*
 * Sets up a module that watches block-dig packets sent by clients. The constructor registers the
 * object with the base module and stores it in a static field. onSetup then adds a ProtocolLib
 * listener for the play-phase BLOCK_DIG packet and hands it the three dig actions it tracks, while
 * onDisable detaches this object from the block-break handler list. The static string table
 * supplies both the config-key argument given to the base constructor and the settings key read in
 * onBlockBreak; class initialization fills it before any constructor can run.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BlockDigListener extends Module implements Listener
{

	@Override
	public void onDisable()
	{
		BlockBreakEvent.getHandlerList().unregister(this);
	}
	
	@Override
	public void onSetup()
	{
		registerPacketListener();
	}
	
	public BlockDigListener(String name,String configKey) {
		super(name, configKey, strings[0]);
		super.register(this);
		// Each new construction replaces whatever instance was stored before, so the field always
		// refers to the most recently created module.
		instance = this;
	}
	/*
	 * Registers the block dig packet listener
	 */
	public void registerPacketListener()
	{
		// The set and the three separate values are both passed to DigPacketListener, which
		// receives the same three dig actions in two forms.
		Set<EnumWrappers.PlayerDigType> sent = new HashSet<EnumWrappers.PlayerDigType>();
    	EnumWrappers.PlayerDigType s1 = EnumWrappers.PlayerDigType.START_DESTROY_BLOCK;
    	EnumWrappers.PlayerDigType s2 = EnumWrappers.PlayerDigType.STOP_DESTROY_BLOCK;
     	EnumWrappers.PlayerDigType s3 = EnumWrappers.PlayerDigType.ABORT_DESTROY_BLOCK;
     	sent.add(s1);
     	sent.add(s2);
     	sent.add(s3);
    	protocolManager.addPacketListener(new DigPacketListener(this, PluginMain.plugin, ListenerPriority.NORMAL, new PacketType[] { PacketType.Play.Client.BLOCK_DIG }, sent, s1,s2,s3));
	}
	
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onBlockBreak(BlockBreakEvent event) 
	{
		// The setting defaults to true when the key is absent; when it is false, the handler
		// returns at once.
		if (!settings.getBoolean(strings[1], true)) return;	
	}

	public static BlockDigListener instance;
	private static final String[] strings;

	// Decodes the packed string table
	static {
		// Each segment's length is read from the character just before it, and the first length
		// comes from the initial value of partLength. Each character is XORed with a mask chosen
		// by its position modulo 7. The array holds two entries, so the packed text must contain
		// at most two segments.
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\n';
		int offset = -1;
		while (packedLength > 0) {
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 7) {
					case 0:
						key = 115;
						break;
					case 1:
						key = 54;
						break;
					case 2:
						key = 91;
						break;
					case 3:
						key = 83;
						break;
					case 4:
						key = 64;
						break;
					case 5:
						key = 47;
						break;
					default:
						key = 94;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (121 ^ key));
			} while (++pos < chars.length);
			decoded[count++] = new String(chars).intern();
			// Moves the offset past the segment just decoded; if text remains, the character there
			// is the next length, and the offset++ at the top of the loop steps over it.
			if ((offset += partLength) < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
	}
}
