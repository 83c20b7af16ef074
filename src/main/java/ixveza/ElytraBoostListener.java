package ixveza;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

public class ElytraBoostListener extends Module implements Listener{
	public static ElytraBoostListener instance;
	public ElytraBoostListener(String name,String desc) {
		super(name, desc,strings12[6]);

		super.register(this);
		instance = this;
	}
	public HashMap launchPoints = new HashMap();
	@EventHandler
	public void onGlideToggle(EntityToggleGlideEvent e){
		if(e.getEntity() instanceof Player){
			PlayerData data = PlayerData.getData((Player) e.getEntity());
			boolean glide;
			try{
				glide = e.isGliding();
			}catch(java.lang.NoSuchMethodError er){
				glide = false;
			}
			if(glide){
				data.placeCount = PluginMain.tickCounter;
			}
			data.placing = glide;
		}
	

	}
	@EventHandler
	public void onPlayerMoveHover(PlayerMoveEvent e){

		Player player = e.getPlayer();

		if(isExemptPlayer(player)){
			return;
		}

		boolean elytraOnly = settings.hasValue(strings12[11]);
		if(elytraOnly){
			boolean noDamage = settings.getBoolean(strings12[2]);
			if(!noDamage){
				return;
			}
		}
		PlayerData data = PlayerData.getData(player);
		if(data.inventoryOpen){
			return;
		}
		if(PluginMain.isGliding(player)){

			if(logger.isNearBlock(player,player.getLocation(),0.1)||logger.isNearBlock(player, player.getLocation(),0.0)){
				player.setGliding(false);
			}

			if(!launchPoints.containsKey(player)){
				double hoverY = settings.getDouble(strings12[5], 3.0);
				if(PluginMain.hoverBoost>0){
					hoverY*=2;
				}
				launchPoints.put(player, player.getLocation().add(0.0,hoverY,0.0));
				data.jumpHeight=0.0;

				data.lastLogin=logger.getTime();

			}
			Location launchPoint = ((Location)launchPoints.get(player)).clone();
			if(launchPoint==null){
				return;
			}
			double hoverY = launchPoint.getY();

			if(player.getLocation().getY()>hoverY){

				Location location = player.getLocation();
				location.setY(hoverY-1);
				data.predictedX+=1;
				logger.setBack(player, location, strings12[9], true);
				if(logger.logViolation(player, strings12[4], strings12[1], strings12[7], data.predictedX, settings.getDouble(strings12[3], 4.0))){
					data.predictedX = 0;
				}
				return;


			}
		}else if(launchPoints.containsKey(player)){
			launchPoints.remove(player);
		}
	}

	@Override
	public void onSetup() {

	}
	@EventHandler
	public void onPlayerMoveBoost(PlayerMoveEvent e){
		Player player = e.getPlayer();


		PlayerData data = PlayerData.getData(player);
		boolean elytraOnly = settings.getBoolean(strings12[10],true);
		if(!elytraOnly){
			return;
		}
		if(data.inventoryOpen){
			return;
		}
		if(!PluginMain.isGliding(player)){
			return;
		}
		if(data.exempt){
			return;
		}else{
			data.lastLocation=e.getTo();
			data.exempt=true;
		}
		data.ticksSinceGround=0;
		double add = 0;

		add = (Math.abs(player.getVelocity().getZ()) + Math.abs(player.getVelocity().getX()))*10;
		if(add>(data.offsetY+10)){
			add = ((data.offsetY*10));
		}
		data.maxReach=add*5;

		double ySpeed = data.yawSpeed;
		if(ySpeed<0){
			ySpeed=0;
		}

		data.maxReach+=(ySpeed*2);
		GlideCheckTask checkTask = new GlideCheckTask(this, player, data);
		checkTask.runTaskTimer(PluginMain.instance, 1, 1);
	}

	@Override
	public void onDisable() {
		PlayerMoveEvent.getHandlerList().unregister(this);
		PlayerInteractEvent.getHandlerList().unregister(this);
		EntityToggleGlideEvent.getHandlerList().unregister(this);

	}

	@Override
	public void onPlayer(Player player) {

	}
	@EventHandler
	public void onFireworkUse(PlayerInteractEvent e){
		if(e.getAction()==Action.RIGHT_CLICK_AIR||e.getAction()==Action.RIGHT_CLICK_BLOCK){
			Player player = e.getPlayer();
			if(isExemptPlayer(player)){
				return;
			}
			ItemStack stack = null;
			if(e.getItem()==null){
				return;
			}else{
				stack= e.getItem();
			}
			if(BlockType.fromMaterial(stack.getType()).equals(BlockType.FIREWORK_ROCKET)){
				PlayerData data = PlayerData.getData(player);
				double diff = 0;

				data.jumpHeight+=(settings.getDouble(strings12[0], 25.0, true)*1.5);

				data.ticksSinceGround+=1;
				if(!launchPoints.containsKey(player)){
					return;
				}
				Location launch = ((Location)launchPoints.get(player)).clone();

				launch.setX(player.getLocation().getX());
				launch.setZ(player.getLocation().getZ());

				diff += ((settings.getDouble(strings12[8], 25.0,true)*1.5)*2);
				launch.setY(launch.getY() + diff);
				launchPoints.put(player, launch);
			}
		}


	}
    private static final String[] strings12;
    // decodes the two packed string tables into strings12
    static {
        String[] sc = new String[12];
        int index = 0;
        String strings = "";
        int len = "".length();
        char length = '\u0015';
        int lastSeed = -1;
        int key = 107;
        boolean secondTable = false;

        while (len > 0) {
            lastSeed++;
            String s = strings.substring(lastSeed, lastSeed + length);
            char[] chs = s.toCharArray();
            int b = 0;
            do {
                int salt;
                switch (b % 7) {
                    case 0:
                        salt = 59;
                        break;
                    case 1:
                        salt = 49;
                        break;
                    case 2:
                        salt = 40;
                        break;
                    case 3:
                        salt = 110;
                        break;
                    case 4:
                        salt = 4;
                        break;
                    case 5:
                        salt = 54;
                        break;
                    default:
                        salt = 68;
                        break;
                }
                chs[b] = (char) (chs[b] ^ (key ^ salt));
                b++;
            } while (b < chs.length);
            sc[index++] = new String(chs).intern();
            lastSeed += length;
            if (lastSeed < len) {
                length = strings.charAt(lastSeed);
                continue;
            }
            if (secondTable) {
                break;
            }
            strings = "";
            len = "".length();
            length = '\u0014';
            lastSeed = -1;
            key = 64;
            secondTable = true;
        }
        strings12 = sc;
    }
}
