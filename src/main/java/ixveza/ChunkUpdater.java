package ixveza;

import com.comphenix.protocol.wrappers.ChunkCoordIntPair;
import com.comphenix.protocol.wrappers.MultiBlockChangeInfo;
import com.comphenix.protocol.wrappers.WrappedBlockData;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.Vector;

public class ChunkUpdater extends Module implements Listener {
	public static ChunkUpdater instance;
	// the blocks sent as the cover block until the player can see them
	public static ArrayList<Material> replacedMaterials = coveredMaterials();

	public ChunkUpdater(String name, String configKey) {
		super(name, configKey, base64Names[0]);
		super.register(this);
		instance = this;
	}
	@Override
	public void onSetup() {
		scheduleSyncTask();
		scheduleAsyncTask();
		scheduleUpdateTask();
	}
	@Override
	public void onDisable() {

	}
	@Override
	public void onPlayer(Player p) {

	}

	public void scheduleSyncTask() {
		Bukkit.getServer().getScheduler()
		.scheduleSyncRepeatingTask(PluginMain.plugin,
				new PlayerChunkPreloader(this), 0l, this.settings.getLong(base64Names[2]));
	}
	public void scheduleAsyncTask() {
		Bukkit.getServer().getScheduler()
		.scheduleAsyncRepeatingTask(PluginMain.plugin,
				new ChunkRefresher(this), 0l, 1l);
	}
	public void scheduleUpdateTask() {
		Bukkit.getServer().getScheduler()
		.scheduleSyncRepeatingTask(PluginMain.plugin,
				new NearbyBlockRevealer(this), 0L, 10L);
	}

	public void sendChunk(Player player, ChunkSnapshot snapshot, Material cover, World world) {
		ArrayList<MultiBlockChangeInfo> blocks = new ArrayList();
		HashMap<Integer, ArrayList<WrappedBlockData>> idata = new HashMap();
		HashMap<Integer, ArrayList<Short>> imeta = new HashMap();
		for (int i = 0; i <= 16; i++) {
			idata.put(i, new ArrayList<>());
			imeta.put(i, new ArrayList<>());
		}
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				for (int y = 0; y < 128 && y < snapshot.getHighestBlockYAt(x, z); y++) {
					Material m = null;
					try{
						m = snapshot.getBlockType(x, y, z);
					}catch(NoSuchMethodError e){
						try {
							Class[] param = new Class[3];
							param[0] = int.class;
							param[1] = int.class;
							param[2] = int.class;
							int i = (int)snapshot.getClass().getMethod(ReflectNames.resolveMethodName(base64Names[3], snapshot.getClass(), param), param).invoke(snapshot, x, y, z);
							Class[] param2 = new Class[1];
							param2[0] = int.class;
							m = (Material) Material.class.getMethod(ReflectNames.resolveMethodName(base64Names[1], Material.class, param2), param2).invoke(Material.class, i);
						} catch (Exception e1) {e1.printStackTrace();}
					}
					boolean replace = replacedMaterials.contains(m);
					// never set, so the original block data is never sent
					boolean keepOriginal = false;
					WrappedBlockData blockData = null;

					if(replace && !keepOriginal){
						blockData = WrappedBlockData.createData(cover);
						blockData.setType(cover);
					}else if(keepOriginal){
						blockData = WrappedBlockData.createData(m);
						if(this.settings.getBoolean(base64Names[4], true))blockData = WrappedBlockData.createData(m, 0);
					}
					if(blockData==null)continue;
					if(TileEspModule.enabled){
						int value = TileEspModule.tracker.indexOf(new Location(world, x, y, z));
						int strip = y/16;
						idata.get(strip).add(blockData);
						imeta.get(strip).add((short)value);
					}else{
						blocks.add(new MultiBlockChangeInfo(new Location(world, x, y, z), blockData));
					}
				}
			}
		}
		if (TileEspModule.enabled) {
			for (int i = 0; i <= 16; i++) {
				if (!idata.get(i).isEmpty()) {
					RentaVel.WrapperPlayServerMultiBlockChange packet = new RentaVel.WrapperPlayServerMultiBlockChange();
					packet.setSectionPosition(new Vector(snapshot.getX() * 16, i * 16, snapshot.getZ() * 16));
					packet.setMultiBlockData(idata.get(i), imeta.get(i));
					packet.send(player);
				}
			}
			return;
		}
		RentaVel.ChunkBlockChange packet = new RentaVel.ChunkBlockChange();
		packet.setChunkCoord(new ChunkCoordIntPair(snapshot.getX(), snapshot.getZ()));
		packet.setLocationAndChanges(player.getLocation(),  blocks);
		packet.sendTo(player);
	}
	// The ores of every version the server may know.
	private static ArrayList<Material> coveredMaterials() {
		ArrayList<Material> list = new ArrayList<>();
		for (String name : new String[] {"COAL_ORE", "IRON_ORE", "GOLD_ORE", "DIAMOND_ORE", "EMERALD_ORE",
				"REDSTONE_ORE", "LAPIS_ORE", "COPPER_ORE", "DEEPSLATE_COAL_ORE", "DEEPSLATE_IRON_ORE",
				"DEEPSLATE_GOLD_ORE", "DEEPSLATE_DIAMOND_ORE", "DEEPSLATE_EMERALD_ORE", "DEEPSLATE_REDSTONE_ORE",
				"DEEPSLATE_LAPIS_ORE", "DEEPSLATE_COPPER_ORE", "NETHER_GOLD_ORE", "NETHER_QUARTZ_ORE",
				"ANCIENT_DEBRIS", "QUARTZ_ORE", "GLOWING_REDSTONE_ORE"}) {
			Material m = Material.getMaterial(name);
			if (m != null) {
				list.add(m);
			}
		}
		return list;
	}
	private static final String[] base64Names;
	// Decodes the class's string constants
	static {
		String[] result = new String[5];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0004';
		int index = -1;
		outer: while (dataLength > 0) {
			int key = 46;
			index++;
			String chunk = data.substring(index, index + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int pos = 0;
				boolean checkEnd = chars.length > 1;
				while (true) {
					if (checkEnd && chars.length <= pos) break;
					int mask;
					switch (pos % 7) {
						case 0:
							mask = 4;
							break;
						case 1:
							mask = 123;
							break;
						case 2:
							mask = 73;
							break;
						case 3:
							mask = 20;
							break;
						case 4:
							mask = 4;
							break;
						case 5:
							mask = 18;
							break;
						default:
							mask = 30;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
					pos++;
					checkEnd = true;
				}
				String decoded = new String(chars).intern();
				switch (mode) {
					case 0:
						result[count++] = decoded;
						if ((index += chunkLength) < dataLength) {
							chunkLength = data.charAt(index);
							break;
						}
						break outer;
					default:
						result[count++] = decoded;
						if ((index += chunkLength) < dataLength) {
							chunkLength = data.charAt(index);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '\u000e';
						index = -1;
						break;
				}
				key = 120;
				index++;
				chunk = data.substring(index, index + chunkLength);
				mode = 0;
			}
		}
		base64Names = result;
	}
}
