package ixveza;

import org.bukkit.Bukkit;

class DelayedStart implements Runnable{
	@Override
	public void run() {
		Module.downloadFile();
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.instance, new PluginLoader(this), 0L);
	}
	
}
