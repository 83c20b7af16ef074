/*
 * A Runnable that defers one refreshEntity call on the PacketSender owner for the player and
 * entity captured at construction.
 */
package ixveza;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

class PlayerEntityTaskAlt implements Runnable {

    final PacketSender owner;
    private final Player player;
    private final Entity entity;

    PlayerEntityTaskAlt(PacketSender owner, Player player, Entity entity) {
        this.owner = owner;
        this.player = player;
        this.entity = entity;
    }

    @Override
    public void run()
    {
        owner.refreshEntity(player, entity);
    }

}
