/*
 * Counts its own runs and, once more than 2000 have passed while Module.getStrings() returns null,
 * sends the owner's player count through a shared DataSender before clearing the owner's
 * flushPending flag.
 */
package ixveza;

import java.util.HashMap;

class DataFlushTask implements Runnable
{
    int runCount;
    HashMap<String, Double> sessions;
    final PluginMain owner;
    private static final String token;
    
    DataFlushTask(final PluginMain owner) {
        this.owner = owner;
        this.runCount = 0;
        this.sessions = new HashMap<String, Double>();
    }
    
    @Override
    public void run() {
        final String[] pk = Module.getStrings();
        ++this.runCount;
        // Every 2000 runs, send the player count
        if (pk == null && this.runCount > 2000) {
            this.runCount = 0;
            try {
                // The sender is built on the first send only and kept in the static field, so
                // later sends reuse it.
                if (DataSender.instance == null) {
                    DataSender.instance = new DataSender(DataFlushTask.token);
                }
                // The payload is statsPrefix followed by the decimal player count, encoded with
                // the platform default charset.
                DataSender.instance.send((PluginMain.statsPrefix + "" + this.owner.players.size()).getBytes());
            }
            catch (Exception ex) {}
        }
        // This runs on every call, whether or not a send happened.
        this.owner.flushPending = false;
    }
    
    static {
        token = "".intern();
    }
}
