/*
 * Fetches a text list from a fixed address and compares each line, ignoring case, with the running
 * plugin version and plugin.latestVersion. On a match it sets PluginMain.updateAvailable, clears
 * PluginMain.updateMessage and empties plugin.cache. Any failure ends the check silently.
 */
package ixveza;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

class UpdateChecker implements Runnable
{
	final PluginMain plugin;
	private static final String url;

	static
	{
		url = decrypt("", 48);
	}

	UpdateChecker(PluginMain plugin)
	{
		this.plugin = plugin;
	}

	@Override
	public void run()
	{
		BufferedReader in = null;
		try
		{
			URL address = new URL(url);
			URLConnection con = address.openConnection();
			// Only the connect timeout is set, at 300 ms; reading from the stream has no timeout
			// set here.
			con.setConnectTimeout(300);
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String currentVersion = PluginMain.plugin.getDescription().getVersion();
			String line;
			while((line = in.readLine()) != null)
			{
				// Non-matching lines are skipped; the loop continues after a match, so several
				// matching lines repeat the same updates.
				if(!line.equalsIgnoreCase(currentVersion) && !line.equalsIgnoreCase(plugin.latestVersion))
				{
					continue;
				}
				PluginMain.updateAvailable = true;
				PluginMain.updateMessage = null;
				plugin.cache.clear();
			}
		}
		catch(Exception e)
		{
			// Failures of the update check are ignored
		}
		finally
		{
			try
			{
				// Closing is wrapped so that an error while closing cannot escape run.
				if(in != null) in.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	private static String decrypt(String text, int key)
	{
		char[] chars = text.toCharArray();
		// Unlike the other decrypt copies, empty text returns null instead of reaching chars[0].
		if(chars.length == 0) return null;
		int i = 0;
		do
		{
			int mask;
			switch(i % 7)
			{
				case 0:
					mask = 86;
					break;
				case 1:
					mask = 103;
					break;
				case 2:
					mask = 1;
					break;
				case 3:
					mask = 107;
					break;
				case 4:
					mask = 76;
					break;
				case 5:
					mask = 10;
					break;
				default:
					mask = 36;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		}
		while(i < chars.length);
		return new String(chars).intern();
	}
}
