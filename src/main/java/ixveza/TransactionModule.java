package ixveza;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitScheduler;

public class TransactionModule extends Module implements Listener {

    public TransactionModule(String name, String version) {
        super(name, version, key);
        super.register(this);
        instance = this;


    }


    public static TransactionModule instance;


    @Override
    public void onSetup() {
        startRepeatingTask();
    }

    int delay = 70;


    final private static String key;

    public void startRepeatingTask() {
        BukkitScheduler sched = Bukkit.getServer().getScheduler();
        sched.scheduleSyncRepeatingTask(PluginMain.plugin, new TransactionSender(this), 20, 20);
    }


    @Override
    public void onDisable() {

    }

    @Override
    public void onPlayer(Player p) {

    }

    static {
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 111;
                    break;
                case 4:
                    mask = 72;
                    break;
                case 5:
                    mask = 38;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (53 ^ mask));
            i++;
        } while (i < chars.length);
        key = chars.length > 0 ? new String(chars).intern() : null;
    }
}
