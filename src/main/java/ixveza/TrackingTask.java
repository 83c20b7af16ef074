/*
 * Runs repeatedly while a toggle setting is true (default true) and counts the runs. Once the
 * count passes interval plus a random 0 or 1, it calls Compat.refresh, resets the count and
 * reloads horizontalRange and verticalRange from settings. On every enabled run it also stores
 * each player's feet and eye locations in their PlayerData. EntityTrackingTask uses those two
 * ranges for its nearby-entity search.
 */
package ixveza;

import org.bukkit.entity.Player;

class TrackingTask implements Runnable {
    /**
     * Runs since the last refresh; reset to 0 each time refresh fires.
     */
    int ticks;
    /**
     * Extra runs, 0 or 1, added to interval before the next refresh; redrawn after each refresh.
     */
    int randomOffset;
    final Compat owner;
    private final int interval;

    TrackingTask(Compat compat, int interval) {
        this.owner = compat;
        this.interval = interval;
        this.ticks = 0;
        this.randomOffset = 0;
    }

    @Override
    public void run() {
        if (this.owner.settings.getBoolean(keys[0], true)) {
            this.ticks++;
            // With interval 20 and randomOffset 1, ticks must exceed 21, so refresh fires on the
            // 22nd enabled run.
            if (this.ticks > this.interval + this.randomOffset) {
                this.owner.refresh();
                // Math.random() returns a value in [0, 1), so doubling and truncating gives 0 or
                // 1.
                this.randomOffset = (int) (Math.random() * 2.0d);
                this.ticks = 0;
                this.owner.horizontalRange = this.owner.settings.getInt(keys[3]);
                // horizontalRange uses the one-argument getInt, which in Bukkit's configuration
                // API gives 0 for a missing path; verticalRange falls back to a second key and
                // then to 50.
                this.owner.verticalRange = this.owner.settings.getInt(keys[1], this.owner.settings.getInt(keys[2], 50));
            }
            for (Player player : this.owner.core.players) {
                PlayerData data = PlayerData.getData(player);
                data.setFeetLocation(player.getLocation());
                data.setEyeLocation(player.getEyeLocation());
            }
        }
    }
    private static final String[] keys = decodeKeys();

    // Decodes the obfuscated string constants, stored as two length-prefixed chunk lists.
    private static String[] decodeKeys() {
        String[] strings = new String[4];
        int index = 0;
        String data = "";
        int length = data.length();
        if (length == 0) return strings;
        // The layout matches the chunk lists in EntityTrackingTask: the first list starts with
        // length 11 and key 17, and the second with length 20 and key 75.
        int chunkLength = 11;
        int position = -1;
        int key = 17;
        boolean secondPart = false;
        while (true) {
            position++;
            strings[index++] = decode(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < length) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                return strings;
            }
            data = "";
            length = data.length();
            chunkLength = 20;
            position = -1;
            key = 75;
            secondPart = true;
        }
    }

    /**
     * XORs each character with key combined with a value picked by its index modulo 7, then
     * interns the result; value must be non-empty because chars[0] is touched before length is
     * tested.
     */
    private static String decode(String value, int key) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0 -> mask = 114;
                case 1 -> mask = 26;
                case 2 -> mask = 108;
                case 3 -> mask = 124;
                case 4 -> mask = 89;
                case 5 -> mask = 17;
                default -> mask = 82;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
