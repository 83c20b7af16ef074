/*
 * Periodic pass over every stored player data entry. For each entry it maps the environment index
 * held in ping onto the module's block type for that dimension, then re-renders each chunk
 * coordinate in attackHistory through the module's refreshTile. A ping other than 0, 1 or 2 leaves
 * lastBlockType unchanged.
 */
package ixveza;

import java.util.Iterator;

class PlayerChunkUpdateTask implements Runnable {
    final TileEspModule owner;

    PlayerChunkUpdateTask(TileEspModule owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        String[] strings = Compat.getStrings();
        for (PlayerData data : (java.util.Collection<PlayerData>) this.owner.core.playerData.values()) {
            if (!(PluginMain.players.contains(data.player))) {
                // Players missing from the online set, and coordinates missing from trackedChunks,
                // are skipped only when getStrings returned null.
                if (strings == null) continue;
            }
            int ping = data.ping;
            switch (ping) {
            case 0:
                data.lastBlockType = this.owner.normalType;
                break;
            case 1:
                data.lastBlockType = this.owner.netherType;
                break;
            case 2:
                data.lastBlockType = this.owner.endType;
                break;
            }
            Iterator components = data.attackHistory.iterator();
            while (true) {
                if (!(components.hasNext())) break;
                ChunkCoord coord = (ChunkCoord)components.next();
                if (!Compat.trackedChunks.containsKey(coord)) {
                    if (strings == null) continue;
                }
                this.owner.refreshTile(data, true, coord, null, false);
            }
        }
    }
}
