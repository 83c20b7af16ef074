package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers.EntityUseAction;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class AimJitterCheck extends ChatNetworkTrainer {
   public static boolean enabled2;
   public static final int CHECK_INDEX = 0;
   private static final String[] labels2;

   // Unpacks the label table: two packed blocks, each a run of length-prefixed parts
   static {
      String[] decoded = new String[5];
      int count = 0;
      String packed = "";
      int length = packed.length();
      char partLength = '\u0004';
      int pos = -1;

      while(length > 0) {
         pos++;
         String part = packed.substring(pos, pos + partLength);
         decoded[count++] = decode(part, 102);
         if ((pos += partLength) >= length) {
            break;
         }

         partLength = packed.charAt(pos);
      }

      packed = "";
      length = packed.length();
      partLength = '(';
      pos = -1;

      while(length > 0) {
         pos++;
         String part = packed.substring(pos, pos + partLength);
         decoded[count++] = decode(part, 57);
         if ((pos += partLength) >= length) {
            break;
         }

         partLength = packed.charAt(pos);
      }

      labels2 = decoded;
      enabled2 = false;
   }

   private static String decode(String part, int key) {
      char[] chars = part.toCharArray();
      int i = 0;

      do {
         int mask;
         switch(i % 7) {
         case 0:
            mask = 67;
            break;
         case 1:
            mask = 88;
            break;
         case 2:
            mask = 71;
            break;
         case 3:
            mask = 100;
            break;
         case 4:
            mask = 121;
            break;
         case 5:
            mask = 22;
            break;
         default:
            mask = 7;
         }

         chars[i] = (char)(chars[i] ^ (key ^ mask));
         i++;
      } while(i < chars.length);

      return (new String(chars)).intern();
   }

   public AimJitterCheck(ChatControlPlugin loader, JavaPlugin plugin) {
      super(loader, plugin, 0, labels2[2]);
   }

   @Override
   public void onPacketSend(PacketEvent event) {
      String[] table = getStrings();
      Player player = event.getPlayer();
      PacketContainer packet = event.getPacket();
      if (table == null || PlayerData.hasData(player)) {
         PlayerData data = PlayerData.getData(player);
         boolean matches = labels2[0] != null && event.getPacketType().toString().toLowerCase().contains(labels2[0]);
         if (table != null) {
            if (!matches) {
               return;
            }

            data.hitSamples.add(packet);
         }

         boolean checkSize = table != null;

         // Trim the sample list down to fewer than three packets
         while(true) {
            if (checkSize) {
               if (data.hitSamples.size() >= 3) {
                  checkSize = false;
                  continue;
               }
            } else {
               data.hitSamples.remove(0);
               checkSize = true;
               continue;
            }

            return;
         }
      }
   }

   @Override
   public void onPacketRecv(PacketEvent event) {
      String[] table = getStrings();
      if (loader.settings.getBoolean(labels2[4], true)) {
         PacketContainer packet = event.getPacket();
         Player player = event.getPlayer();
         if (loader.isExempt(player)) {
            return;
         }

         if (event.getPacketType() != PacketType.Play.Client.USE_ENTITY) {
            return;
         }

         if (PluginMain.recentlyActive.contains(player.getName())) {
            return;
         }

         EntityUseAction action = null;
         WrappedEnumEntityUseAction action2 = null;

         try {
            action = packet.getEntityUseActions().read(0);
         } catch (Exception ignored) {
         }

         try {
            action2 = packet.getEnumEntityUseActions().read(0);
         } catch (Exception | Error ignored) {
         }

         if (table != null && action == null) {
            if (action2 == null) {
               return;
            }

            action = action2.getAction();
         }

         boolean attack = action.equals(EntityUseAction.ATTACK);
         if (table == null) {
            return;
         }

         if (attack) {
            this.measureAimJitter(player);
         }

         Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new JobRunner(this), 0L);
      }
   }

   public void measureAimJitter(Player player) {
      String[] table = getStrings();
      if (table != null && !PlayerData.hasData(player)) {
         return;
      }

      PlayerData data = PlayerData.getData(player);
      List<Double> offsets = new ArrayList<>();
      Vector lastDir = null;
      Iterator iterator = data.hitSamples.iterator();

      while(true) {
         Object sample;
         if (iterator.hasNext()) {
            sample = iterator.next();
         } else {
            sample = this;
            if (table != null) {
               double jitter = Math.abs(this.sumAbs(offsets));
               if (Double.isNaN(jitter)) {
                  return;
               }

               data.pitchHistory.add(Double.valueOf(jitter));
               this.trainOnce(labels2[1], player, CHECK_INDEX, data.pitchHistory, this.loader.settings.getDouble(labels2[3], 3.0D), 0.5D);
               return;
            }
         }

         PacketContainer packet = (PacketContainer)sample;
         float yaw = packet.getFloat().read(0);
         float pitch = packet.getFloat().read(1);
         Location loc = player.getLocation();
         loc.setYaw(yaw);
         loc.setPitch(pitch);
         Vector diff = lastDir;
         if (table != null) {
            if (lastDir == null) {
               lastDir = loc.getDirection();
               continue;
            }

            diff = lastDir.subtract(loc.getDirection());
         }

         offsets.add(Double.valueOf(Math.abs(diff.getX()) + Math.abs(diff.getY()) + Math.abs(diff.getZ())));
      }
   }
}
