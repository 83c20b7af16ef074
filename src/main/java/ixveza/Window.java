/*
 * Holds a list of entries for one player; each new Window registers with its owner and takes the
 * next id from a counter shared by all players.
 */
package ixveza;

import java.util.ArrayList;
import java.util.List;

public class Window {
    final PlayerData owner;

    public List entries = new ArrayList();
    public long id = PlayerData.windowIdCounter++;

    public Window(PlayerData owner) {
        this.owner = owner;
        owner.windows.add(this);
    }
}
