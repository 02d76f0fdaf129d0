/*
 * Lets a player ride a snowball: right-clicking an item matched by the RideBalls ID, data value
 * and name launches a snowball with the player as its passenger. The snowballs list holds each
 * ride in progress; onPClick adds to it, and onPHit or onPDismount take an entry out, remove the
 * snowball and turn the rider's entity collision back on. giveFearBalls builds the item from the
 * same config keys the click handler checks, and reads the static config that only the constructor
 * sets, so an instance must exist first.
 */
package it.WP.WG;

import java.util.ArrayList;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.spigotmc.event.entity.EntityDismountEvent;

public class FearBalls implements Listener {
	
	Main plugin;
	static FileConfiguration config;
	public FearBalls(Main main) {
		main.getServer().getPluginManager().registerEvents(this, main);
		plugin = main;
		config = main.getConfig();
	}
	
	/**
	 * Dà i FearBalls al player, per l'utilizzo nel command
	 * @param p (Player)
	 */
	@SuppressWarnings("deprecation")
	public static void giveFearBalls(Player p) {
		PlayerInventory inv = p.getInventory();
		// The material comes from a numeric item ID and the data value is cast to short, matching
		// the ID and byte compare in onPClick.
		ItemStack item = new ItemStack(config.getInt("RideBalls.ID"), 1, (short) config.getInt("RideBalls.IDMetaData"));
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', config.getString("RideBalls.Name")));
		meta.setLore(Arrays.asList(ChatColor.translateAlternateColorCodes('&', config.getString("RideBalls.Description"))));
		if(config.getBoolean("RideBalls.Enchantment")) {
		meta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
		}
		item.setItemMeta(meta);
		p.getWorld().playSound(p.getLocation(), Sound.BURP, 2.25F, 1.5F);
		p.getWorld().playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 1);
		inv.addItem(item);
	}
	
	//Arraylist di tutti le Snowball sparate
	
	public ArrayList<Projectile> snowballs = new ArrayList<Projectile>();
	
	/**
	 * Sapere quando viene usata una FearBall e lanciarla con il player sopra
	 * @param e (Interact Event)
	 */
	@EventHandler
	public void onPClick(PlayerInteractEvent e) {
		
		final Action action = e.getAction();
		// Only right-clicks start a ride; getItem is null for an empty hand, which the next check
		// rejects.
		if(action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
		ItemStack item = e.getItem();
		if(action == Action.PHYSICAL || item == null || item.getType() == Material.AIR) {
			return;
			}
		ItemMeta meta = item.getItemMeta();
		// All three must match: numeric type ID, data byte and display name, the last compared
		// ignoring case after & colour codes are translated.
		if(item.getTypeId() == config.getInt("RideBalls.ID") && item.getData().getData() == (byte)config.getInt("RideBalls.IDMetaData") && meta.getDisplayName() != null && meta.getDisplayName().equalsIgnoreCase(ChatColor.translateAlternateColorCodes('&', config.getString("RideBalls.Name")))) {
				final Player p = e.getPlayer();
				if(p.hasPermission("lobbyfun.use.rideballs")) {
					final Snowball pr;
					// A click made while already riding one of this listener's snowballs removes
					// that snowball first, so the new launch starts from the player's current
					// position instead of stacking rides.
					if(p.isInsideVehicle()) {
						if(p.getVehicle() instanceof Projectile) {
							if(p.getVehicle().getType() == EntityType.SNOWBALL) {
								if(snowballs.contains(p.getVehicle())) {
									Projectile vehicle = (Projectile) p.getVehicle();
									vehicle.remove();
									snowballs.remove(vehicle);
								}
							}
						}
					}
					// Velocity is the view direction times 1.5: looking level due east, (1, 0, 0),
					// gives (1.5, 0, 0).
					pr = p.launchProjectile(Snowball.class, p.getLocation().getDirection().multiply(1.5f));
					// Cancelling stops the held item's own right-click use, so only this launch
					// happens.
					e.setCancelled(true);
					snowballs.add(pr);
					pr.setPassenger(p);
					// Entity collision is turned off for the flight and turned back on in onPHit,
					// or in onPDismount when the ride ends early.
					p.spigot().setCollidesWithEntities(false);
					if(config.getBoolean("RideBalls.SoundsAtLaunch")) {
						p.getWorld().playSound(p.getLocation(), Sound.ORB_PICKUP, 1.5F, 1.5F);
						p.getWorld().playSound(p.getLocation(), Sound.ITEM_PICKUP, 1.8F, 1.0F);
						}
					if(config.getBoolean("RideBalls.Particles")) {
						// This runs every tick and cancels itself once the ball is gone.
						new BukkitRunnable() {
							@Override
							public void run() {
								if(!pr.isDead()) {
									Location loc = pr.getLocation();
									// Six redstone particles with a 0.08 spread on each axis are
									// shown to every online player on each tick of flight.
									ParticleEffect.REDSTONE.display(0.08f, 0.08F, 0.08F, 0, 6, loc, Bukkit.getOnlinePlayers());
								}
								else {
									cancel();
								}
							}
						}.runTaskTimer(plugin, 0L, 1L);
					}
				}
			}
		}
	}
	/**
	 * Sapere quando la palla tocca un blocco e far TP il Player in alto
	 * @param e (Projectile)
	 */
	@EventHandler
	public void onPHit(ProjectileHitEvent e) {
		Projectile pr = e.getEntity();
		if(pr.getType() == EntityType.SNOWBALL) {
			if(pr.getShooter() instanceof Player) {
				Player p = (Player) pr.getShooter();
				// Only a snowball the shooter is still riding and that this listener recorded ends
				// a ride here; others are ignored.
				if(p.isInsideVehicle()) {
					if(snowballs.contains(pr)) {
						p.spigot().setCollidesWithEntities(true);
						// The snowball leaves the list before it is removed, so a dismount event
						// raised for it afterwards fails the list check in onPDismount and does
						// nothing more.
						snowballs.remove(pr);
						pr.remove();
						final float yaw = p.getLocation().getYaw();
						final float pitch = p.getLocation().getPitch();
						// Teleports the rider one block up from where they were riding at impact;
						// yaw and pitch were read before this move.
						Location loc = p.getLocation().add(0, 1, 0);
						p.teleport(loc);
				        p.getLocation().setYaw(yaw);
				        p.getLocation().setPitch(pitch);	    
						final World world = pr.getWorld();
						// The snowball's own location is still read after remove() to place the
						// hit effects.
						Location hitLoc = pr.getLocation();
						if(config.getBoolean("RideBalls.ProjectileHit.Particles")) {
							ParticleEffect.FLAME.display(0.25F, 0.25F, 0.25F, 0.05f, 35, hitLoc, Bukkit.getOnlinePlayers());
							}
						if(config.getBoolean("RideBalls.ProjectileHit.Sounds")) {
						world.playSound(hitLoc, Sound.CAT_MEOW, 1.5F, 1.25F);
						world.playSound(hitLoc, Sound.ITEM_PICKUP, 2.25F, 1.5F);
						world.playSound(hitLoc, Sound.WOLF_BARK, 2.0F, 1.25F);
						}
					}
				}
			}
		}
	}
	/**
	 * Ends a ride early when the rider leaves one of the tracked snowballs: the snowball is
	 * dropped from the list, removed from the world and the rider's entity collision is turned
	 * back on.
	 */
	@EventHandler
	public void onPDismount(EntityDismountEvent e) {
		final Entity entity = e.getDismounted();
		if(entity instanceof Projectile) {
			Projectile pr = (Projectile) entity;
			if(pr.getType() == EntityType.SNOWBALL) {
				if(pr.getShooter() instanceof Player) {
					Player p = (Player) pr.getShooter();
					if(p.isInsideVehicle()) {
						if(snowballs.contains(pr)) {
							snowballs.remove(pr);
							entity.remove();
							p.spigot().setCollidesWithEntities(true);
						}
					}
				}
			}
		}
	}
}
