/*
 * A module that does nothing beyond being constructed. The constructor passes a key decoded in the
 * static block to Module, registers the module and stores it in the static instance field. Its
 * setup, disable and per-player hooks are empty.
 */
package ixveza;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class EmptyModule extends Module implements Listener {
    public static EmptyModule instance;
    private final static String key ;

    static {
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 3;
                    break;
                case 4:
                    mask = 49;
                    break;
                case 5:
                    mask = 77;
                    break;
                default:
                    mask = 13;
                    break;
            }
            // Each char is XORed with 114 ^ mask, and mask repeats every seven positions.
            chars[i] = (char) (chars[i] ^ (114 ^ mask));
            i++;
        } while (i < chars.length);
        // When there are no chars to decode, key is null, not an empty string.
        key = chars.length > 0 ? new String(chars).intern() : null;
    }

    public EmptyModule(String name, String ver) {
        super(name, ver, key);
        super.register(this);
        // Each new instance replaces the previous one in this field.
        instance = this;

    }
    @Override
    public void onSetup() {

    }

    @Override
    public void onDisable() {

    }


    @Override
    public void onPlayer(Player p) {


    }
}
