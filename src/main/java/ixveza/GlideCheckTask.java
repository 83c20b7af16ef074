package ixveza;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class GlideCheckTask extends BukkitRunnable {

  GlideCheckTask(ElytraBoostListener listener, Player player, PlayerData data) {
    this.listener = listener;
    this.player = player;
    this.session = data;
  }

  public void run() {
    if ((this.startTime + this.listener.intervalNanos * 2L <= System.nanoTime()) || (!PluginMain.isGliding(this.player))) {
      this.startTime = System.nanoTime();
      Location location = this.player.getLocation();
      double moved = PluginMain.getDistance(location, this.session.lastLocation);
      double allowed = this.listener.logger.getAllowedDistance(location, this.session.lastLocation);
      if (allowed < 0.0D) {
        allowed = 0.0D;
      }
      if (allowed > 40.0D) {
        moved -= allowed - 40.0D;
      }
      this.session.maxReach += -moved / 10.0D - 8.0D;
      double drop = this.session.lastLocation.getY() - location.getY();
      if (drop < 0.0D) {
        if (this.session.ticksSinceGround > 0)
        {
          moved -= allowed;
          drop /= 20.0D;
        }
        else if (this.session.ticksSinceFly > 0) {
          moved -= allowed;
          drop /= 20.0D;
          this.session.ticksSinceFly -= 1;
          if (this.session.ticksSinceFly < 0) this.session.ticksSinceFly = 0;
        }
        else {
          drop /= 5.0D;
        }
      }
      if (drop > 13.0D) drop = 13.0D;
      double gain = drop;
      gain *= 3.2D;
      if (this.session.ticksSinceGround > 0) {
        double perFirework = 60.0D;
        if (this.listener.logger.isBoostBlock(this.player.getLocation().getBlock())) perFirework = 65.0D;
        gain += this.session.ticksSinceGround * perFirework;
        this.session.ticksSinceGround = 0;
        this.session.ticksSinceFly += 1;
      }
      this.session.maxReach += gain;
      if (this.session.maxReach < 0.0D) {
        this.session.maxReach = 0.0D;
      }
      if (this.session.maxReach > 70.0D) {
        this.session.maxReach = 70.0D;
      }
      if (moved >= this.session.maxReach + this.listener.getConfigDouble(strings[9], 11.0D) * 2.0D) {
        if ((++this.session.ticksAlive >= this.listener.getConfigDouble(strings[5], 2.0D))
            || (moved >= this.session.maxReach + this.listener.getConfigDouble(strings[10], 24.0D) * 2.0D))
        {
          this.listener.logger.setBack(this.player, this.session.lastLocation, strings[0], true);
          this.session.lastLocation = this.player.getLocation();
          this.player.setGliding(false);
        }
        this.listener.logger.logViolation(this.player, strings[6], strings[7], strings[1], this.session.ticksAlive, this.listener.getConfigDouble(strings[4], 8.0D));
        if (this.listener.core.debugPlayers.contains(this.player.getName())) {
          this.player.sendMessage(strings[8]);
        }
      }
      else
      {
        this.session.ticksAlive -= 1;
        if (this.session.ticksAlive < 0) {
          this.session.ticksAlive = 0;
        }
      }
      if (this.listener.core.debugPlayers.contains(this.player.getName())) {
        this.player.sendMessage(strings[3] + moved + strings[2] + this.session.maxReach);
      }
      this.session.lastLocation = location;
    }
    if (PluginMain.isGliding(this.player)) {
      return;
    }
    this.listener.logger.endCheck(this.player, this.player.getLocation());
    this.session.exempt = false;
    cancel();
  }

  final ElytraBoostListener listener;
  double startTime = System.nanoTime();
  private final Player player;
  private final PlayerData session;
  private static final String[] strings;

  // Decodes the string table: the first part with key 12, the second part with key 53.
  static {
    String[] decoded = new String[11];
    int count = 0;
    String data = "";
    int dataLength = ""
        .length();
    char partLength = '\u000b';
    int pos = -1;
    int key = 12;
    boolean secondPart = false;
    while (dataLength > 0) {
      pos++;
      char[] chars = data.substring(pos, pos + partLength).toCharArray();
      int j = 0;
      do {
        int mask;
        switch (j % 7) {
          case 0:
            mask = 100;
            break;
          case 1:
            mask = 46;
            break;
          case 2:
            mask = 46;
            break;
          case 3:
            mask = 13;
            break;
          case 4:
            mask = 35;
            break;
          case 5:
            mask = 22;
            break;
          default:
            mask = 125;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += partLength) < dataLength) {
        partLength = data.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      data = "";
      dataLength = ""
          .length();
      partLength = '!';
      pos = -1;
      key = 53;
      secondPart = true;
    }
    strings = decoded;
  }
}
