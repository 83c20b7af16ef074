package ixveza;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

class PluginLoader implements Runnable {
	
	final DelayedStart owner;
	PluginLoader(DelayedStart owner) {
		this.owner = owner;
	}
	
	private static final String[] lookupNames = new String[4];
    static {
       // decodes the lookup strings in two passes, each chunk prefixed by its length
       int count = 0;
       String data = "";
       int chunk = 8;
       int pos = -1;
       int key = 13;
       boolean secondPass = false;
       while (data.length() > 0) {
          char[] ca = data.substring(++pos, pos + chunk).toCharArray();
          int i = 0;
          do {
             int mask;
             switch (i % 7) {
                case 0:
                   mask = 93;
                   break;
                case 1:
                   mask = 112;
                   break;
                case 2:
                   mask = 77;
                   break;
                case 3:
                   mask = 70;
                   break;
                case 4:
                   mask = 61;
                   break;
                case 5:
                   mask = 65;
                   break;
                default:
                   mask = 54;
                   break;
             }
             ca[i] = (char) (ca[i] ^ (key ^ mask));
             i++;
          } while (i < ca.length);
          lookupNames[count++] = new String(ca).intern();
          if ((pos += chunk) < data.length()) {
             chunk = data.charAt(pos);
             continue;
          }
          if (secondPass) {
             break;
          }
          data = "";
          chunk = 20;
          pos = -1;
          key = 124;
          secondPass = true;
       }
    }

	@Override
	public void run() {
		String[] flags = Module.getStrings();
		String path = lookupNames[0] + Module.fileName;
		File file = new File(path);
		boolean loadFailed = false;
		try {
			Bukkit.getServer().getPluginManager().loadPlugin(file); 
		}catch(Exception e) {
			e.printStackTrace();
			loadFailed = true;
		}
		if(loadFailed == false) {
			PluginManager pm = Bukkit.getPluginManager();
			String pluginName = lookupNames[3];
			Plugin p = pm.getPlugin(pluginName);
			p.onLoad();
			Bukkit.getServer().getPluginManager().enablePlugin(p);
			DebugLogger.instance.info(lookupNames[2]);
			boolean enabled = p.isEnabled();
			if (flags == null) {
				if (!enabled) {
					return;
				}
				enabled = false;
			}
			Module.setDebug(enabled);
			DebugLogger.instance.info(lookupNames[1]);
		}
	}

}
