/*
 * Sends one prepared server packet to one player through the owner's protocol manager as a
 * runnable task. A failed send is rethrown unchecked with a message built once in the static
 * block.
 */
package ixveza;

import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.entity.Player;

class PacketSendTask2 implements Runnable {
	private static final String errorMessage;
	final PacketSender owner;
	private final Player player;
	private final PacketContainer container;

	static {
		// decodes the stored message text
		char[] b = "".toCharArray();
		int l = b.length;
		int i = 0;
		if (l > 0) do {
			int k;
			switch (i % 7) {
			case 0:
				k = 56;
				break;
			case 1:
				k = 99;
				break;
			case 2:
				k = 4;
				break;
			case 3:
				k = 29;
				break;
			case 4:
				k = 126;
				break;
			case 5:
				k = 26;
				break;
			default:
				k = 58;
				break;
			}
			// Each character is XORed with 97 combined with a key chosen by its position modulo 7,
			// so the keys repeat every seven characters; position 8, for example, uses key 99.
			b[i] = (char) (b[i] ^ (97 ^ k));
			i++;
		} while (i < l);
		errorMessage = l > 0 ? new String(b).intern() : null;
	}

	PacketSendTask2(PacketSender owner, Player player, PacketContainer container) {
		super();
		this.owner = owner;
		this.player = player;
		this.container = container;
	}

	@Override
	public void run() {
		try {
			PacketSender.getProtocolManager(owner).sendServerPacket(player, container);
		} catch (InvocationTargetException e) {
			// run() cannot declare the checked InvocationTargetException, so it is wrapped and its
			// cause kept.
			throw new RuntimeException(errorMessage, e);
		}
	}
}
