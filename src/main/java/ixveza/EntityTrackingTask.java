/*
 * When a toggle setting is true (default true), reloads the offsets, update interval, view
 * distance and strict flag into the owning Compat, then brings each player's cooldown map in line
 * with the entities around them. Entities newly in range are handed to Compat.trackEntity. For
 * known valid entities, their location, eye location, dead state, checker result, custom-name
 * presence and world are copied into their TrackedEntity. Entries no longer in range are hidden
 * through SendFilter and dropped. The search box uses horizontalRange and verticalRange, which
 * TrackingTask reloads.
 */
package ixveza;

import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

class EntityTrackingTask implements Runnable {
    final Compat owner;

    EntityTrackingTask(Compat compat) {
        this.owner = compat;
    }
    /**
     * Six keys indexed 0 to 5, filled once at class load.
     */
    private static final String[] keys = decodeKeys();

    // Decodes the obfuscated string constants, stored as two length-prefixed chunk lists.
    private static String[] decodeKeys() {
        String[] strings = new String[6];
        int index = 0;
        String data = "";
        int length = data.length();
        if (length == 0) return strings;
        // Position is pre-incremented each pass, so the first chunk is chars 0 to 10, char 11
        // holds the next chunk's length, and that chunk starts at char 12.
        int chunkLength = 11;
        int position = -1;
        int key = 79;
        boolean secondPart = false;
        while (true) {
            position++;
            strings[index++] = decode(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < length) {
                chunkLength = data.charAt(position);
                continue;
            }
            // When the first list runs out, the second is read from its own text with a starting
            // length of 24 and key 125; once that runs out too, the array is returned.
            if (secondPart) {
                return strings;
            }
            data = "";
            length = data.length();
            chunkLength = 24;
            position = -1;
            key = 125;
            secondPart = true;
        }
    }

    /**
     * XORs each character with key combined with a value picked by its index modulo 7, then
     * interns the result; the do-while touches chars[0] before testing length, so value must be
     * non-empty.
     */
    private static String decode(String value, int key) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0 -> mask = 101;
                case 1 -> mask = 57;
                case 2 -> mask = 8;
                case 3 -> mask = 58;
                case 4 -> mask = 120;
                case 5 -> mask = 123;
                default -> mask = 94;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < length);
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (this.owner.settings.getBoolean(keys[5], true)) {
            this.owner.primaryOffset = this.owner.settings.getInt(keys[0], 0);
            this.owner.secondaryOffset = this.owner.settings.getInt(keys[1], 0);
            this.owner.updateInterval = this.owner.settings.getInt(keys[4], 4);
            this.owner.viewDistance = this.owner.settings.getInt(keys[3], 5);
            this.owner.strictMode = this.owner.settings.getBoolean(keys[2], false);
            // Negatives become the server view distance and larger values are capped at it, then 2
            // is added: with a server distance of 10, a setting of 12 or -1 gives 10 and finally
            // 12.
            if (this.owner.viewDistance < 0) {
                this.owner.viewDistance = Bukkit.getViewDistance();
            } else if (this.owner.viewDistance > Bukkit.getViewDistance()) {
                this.owner.viewDistance = Bukkit.getViewDistance();
            }
            this.owner.viewDistance += 2;
            Iterator<Player> it = PluginMain.instance.players.iterator();
            while (it.hasNext()) {
                Player player = it.next();
                PlayerData data = PlayerData.getData(player);
                // The box is horizontalRange along x and z and verticalRange along y.
                List<Entity> nearbyEntities = player.getNearbyEntities(this.owner.horizontalRange, this.owner.verticalRange, this.owner.horizontalRange);
                for (Entity entity : nearbyEntities) {
                    // For an unseen entity, trackEntity's return value is discarded, whereas a
                    // known entity with a null record gets trackEntity's result stored in the map
                    // below.
                    if (!data.cooldowns.containsKey(entity)) {
                        this.owner.trackEntity(entity, data);
                        continue;
                    }
                    TrackedEntity trackedEntity = data.cooldowns.get(entity);
                    // Invalid entities keep their previous record unchanged for this pass.
                    if (entity.isValid()) {
                        if (trackedEntity == null) {
                            trackedEntity = this.owner.trackEntity(entity, data);
                            data.cooldowns.put(entity, trackedEntity);
                        }
                        trackedEntity.setLocation(entity.getLocation());
                        if (entity instanceof LivingEntity) {
                            trackedEntity.setTargetLocation(((LivingEntity) entity).getEyeLocation());
                        }
                        // persistent follows isDead, silent follows the entity checker, and remote
                        // is true when the entity has a custom name.
                        trackedEntity.persistent = entity.isDead();
                        trackedEntity.silent = this.owner.entityChecker.check(entity);
                        trackedEntity.remote = entity.getCustomName() != null;
                        trackedEntity.world = entity.getWorld();
                    }
                }
                // Any key absent from this pass's nearby list is hidden from the player and
                // removed from the map.
                Iterator<Entity> it2 = data.cooldowns.keySet().iterator();
                while (true) {
                    boolean hasNext = it2.hasNext();
                    if (!hasNext) {
                        break;
                    }
                    Entity entity2 = it2.next();
                    if (!nearbyEntities.contains(entity2)) {
                        PluginMain.instance.sendFilter.hideEntity(player, entity2);
                        data.cooldowns.remove(entity2);
                    }
                }
            }
        }
    }
}
