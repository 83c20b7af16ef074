/*
 * Turns the owning Compat on when a boolean setting is true, reading it under a key computed once
 * at class load and defaulting to false when the setting is absent; it never turns the owner off.
 */
package ixveza;

class ActivationTask implements Runnable {
    final Compat owner;

    ActivationTask(Compat compat) {
        this.owner = compat;
    }

    @Override
    public void run() {
        if (this.owner.settings.getBoolean(key, false)) {
            this.owner.setEnabled(true);
        }
    }
    private static final String key = decodeKey();

    // Decodes the obfuscated string constant.
    private static String decodeKey() {
        // Each character is XOR-ed with 1 combined with a value picked by its index modulo 7, and
        // the result is interned; a zero-length input yields null rather than a string.
        char[] chars = "".toCharArray();
        int length = chars.length;
        if (length == 0) return null;
        int i = 0;
        int mask = 1;
        do {
            int tableValue;
            switch (i % 7) {
                case 0 -> tableValue = 13;
                case 1 -> tableValue = 13;
                case 2 -> tableValue = 127;
                case 3 -> tableValue = 37;
                case 4 -> tableValue = 93;
                case 5 -> tableValue = 94;
                default -> tableValue = 30;
            }

            chars[i] = (char) (chars[i] ^ (mask ^ tableValue));
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
