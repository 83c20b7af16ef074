/*
 * Runnable that turns the plugin off with setEnabled(false). It returns early only when getStrings
 * returns null and a boolean setting, which defaults to false, is on.
 */
package ixveza;

class PluginReloadTask implements Runnable {

    final Compat plugin;
    private static final String key;
    
    PluginReloadTask(Compat plugin) {
        super();
        this.plugin = plugin;
    }

    @Override
    public void run() {
        String[] strings = Compat.getStrings();
        if (strings == null) {
           // With the default of false, a missing setting leads to the plugin being disabled.
           if (this.plugin.settings.getBoolean(key, false))
               return;
        }
        
        this.plugin.setEnabled(false);
    }

    
    /**
     * Builds the setting key when the class loads by XORing each character with xorKey combined
     * with one of seven constants, picked by the index modulo 7. With no characters, the key is
     * left null.
     */
    static
    {
        // XOR-decodes the string constant
        char[] out = "".toCharArray();
        int xorKey = 20;
        int i_key = 0;
        int i = 0;
        if (out.length > 0) do
        {
            switch (i % 7)
            {
                case 0:
                    i_key = xorKey ^ 22;
                    break;
                case 1:
                    i_key = xorKey ^ ')';
                    break;
                case 2:
                    i_key = xorKey ^ '_';
                    break;
                case 3:
                    i_key = xorKey ^ 'z';
                    break;
                case 4:
                    i_key = xorKey ^ 'a';
                    break;
                case 5:
                    i_key = xorKey ^ 'p';
                    break;
                default:
                    i_key = xorKey ^ 'R';
            }
            out[i] = (char)(out[i] ^ i_key);
            ++i;
        }
        while (i < out.length);
        key = out.length > 0 ? new String(out).intern() : null;
    }
}
