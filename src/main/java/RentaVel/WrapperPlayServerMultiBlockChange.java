/*
 * Wraps a ProtocolLib multi-block-change packet so that its chunk, section and block records can
 * be read and written through typed accessors. The no-argument constructor builds a new packet
 * with default field values, and the other constructor wraps an existing container. The section
 * position and the block records are written separately. When the PacketWrapper flag is enabled,
 * setMultiBlockData copies the states and their short indexes into arrays and passes them to
 * writeRecords. The static block unpacks the error-message strings into STRINGS once.
 */
package RentaVel;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.ChunkCoordIntPair;
import com.comphenix.protocol.wrappers.MultiBlockChangeInfo;
import com.comphenix.protocol.wrappers.WrappedBlockData;

import java.util.ArrayList;
import java.util.Iterator;

import ixveza.PluginMain;

import org.bukkit.util.Vector;

public class WrapperPlayServerMultiBlockChange extends PacketWrapper {
    public static final PacketType TYPE = PacketType.Play.Server.MULTI_BLOCK_CHANGE;

    /**
     * Key that unmask cycles through every seven characters, combined with the mask passed for
     * each call.
     */
    private static final int[] MASKS = new int[]{93, 30, 68, 67, 85, 108, 122};

    private static final String[] STRINGS;

    static {
        // Both unpack calls fill this one array. The second call starts at the count returned by
        // the first, so its parts follow on.
        String[] strings = new String[4];
        int count = unpack("", '\'', 91, strings, 0);
        unpack("", '\f', 1, strings, count);
        STRINGS = strings;
    }

    public WrapperPlayServerMultiBlockChange() {
        super(new PacketContainer(TYPE), TYPE);
        // Fills the new packet's fields with defaults before any accessor reads them.
        handle.getModifier().writeDefaults();
    }

    public WrapperPlayServerMultiBlockChange(PacketContainer content) {
        super(content, TYPE);
    }

    public ChunkCoordIntPair getChunkCoord() {
        return handle.getChunkCoordIntPairs().read(0);
    }

    public void setSectionPosition(Vector vector) {
        // Shifting right by 4 divides by 16 and rounds toward negative infinity, so block x 37
        // gives section 2 and block x -1 gives section -1.
        int sx = vector.getBlockX() >> 4;
        int sy = vector.getBlockY() >> 4;
        int sz = vector.getBlockZ() >> 4;
        BlockPosition spos = new BlockPosition(sx, sy, sz);
        try{
            handle.getSectionPositions().write(0, spos);
        }catch(NoSuchMethodError exception){
            System.out.println(STRINGS[2]);
            System.out.println(STRINGS[0]);
            exception.printStackTrace();
            System.out.println(STRINGS[3]);
            System.out.println(STRINGS[1]);
        }
    }

    public MultiBlockChangeInfo[] getRecords() {
        return handle.getMultiBlockChangeInfoArrays().read(0);
    }

    public void setMultiBlockData(ArrayList<WrappedBlockData> blockData, ArrayList<Short> indexes) {
        WrappedBlockData[] states = blockData.toArray(new WrappedBlockData[] {});
        short[] indexArray = new short[indexes.size()];
        // Read once, so the loop, the throw and the check at the end all see the same value.
        boolean enabled = PacketWrapper.isEnabled();
        {
            int i = 0;
            Iterator itr = indexes.iterator();
            // without the flag the first element is read without checking
            boolean pending = !enabled;
            while (pending || itr.hasNext()) {
                indexArray[i] = (short) itr.next();
                i++;
                pending = false;
            }
            if (!enabled) {
                // without the flag the records are never written
                throw new ClassCastException();
            }
        }
        // Reached only when the flag was enabled, because otherwise the exception above is thrown.
        writeRecords(states, indexArray);
        if (PluginMain.getState() == null) {
            PacketWrapper.setEnabled(!enabled);
        }
    }

    public void writeRecords(WrappedBlockData[] states, short[] indexes) {
        // writeSafely skips a field the packet lacks instead of failing.
        handle.getBlockDataArrays().writeSafely(0, states);
        handle.getShortArrays().writeSafely(0, indexes);
    }

    // Splits a packed literal into length-prefixed parts and unmasks each part
    private static int unpack(String packed, int length, int mask, String[] out, int count) {
        int index = 0;
        if (packed.length() == 0) return count;
        while (true) {
            // The first part uses the length passed in. Each later part's length is the char just
            // after the previous part.
            out[count++] = unmask(packed.substring(index, index + length), mask);
            index += length;
            if (index >= packed.length()) {
                return count;
            }
            length = packed.charAt(index);
            index++;
        }
    }

    private static String unmask(String part, int mask) {
        char[] chars = part.toCharArray();
        int j = 0;
        do {
            // XORing again with the same key restores the original char.
            chars[j] = (char) (chars[j] ^ (mask ^ MASKS[j % 7]));
            j++;
        } while (j < chars.length);
        return new String(chars).intern();
    }

}
