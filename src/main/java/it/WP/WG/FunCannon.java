/*
 * Gives a cannon item that fires a fast snowball on right-click, with a per-player cooldown and
 * effects where the snowball lands. The players list is the cooldown set: a player is added at
 * each shot and a delayed task removes them after UseDelayInSec seconds, and while they are listed
 * their clicks fire nothing. The snowballs list ties a shot to onProjectileHit, so only this
 * cannon's snowballs get the hit effects. giveFunLauncher reads the static config that only the
 * constructor sets.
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

public class FunCannon implements Listener {
	
	Main plugin;
	static FileConfiguration config;
	public FunCannon(Main main) {
		main.getServer().getPluginManager().registerEvents(this, main);
		plugin = main;
		config = main.getConfig();
	}
	
	/**
	 * Dà il FunCannon al player, per l'utilizzo nel command
	 * @param p (Player)
	 */
	@SuppressWarnings("deprecation")
	public static void giveFunLauncher(Player p) {
		// Same numeric ID and cast data value that onPInt compares against.
		ItemStack item = new ItemStack(config.getInt("FunCannon.ID"), 1, (short) config.getInt("FunCannon.IDMetaData"));
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', config.getString("FunCannon.Name")));
		meta.setLore(Arrays.asList(ChatColor.translateAlternateColorCodes('&', config.getString("FunCannon.Description"))));
		if(config.getBoolean("FunCannon.Enchantment")) {
		// Flame enchant added at level 1 with the level limits skipped.
		meta.addEnchant(Enchantment.ARROW_FIRE, 1, true);
		}
		item.setItemMeta(meta);
		PlayerInventory inv = p.getInventory();
		p.getWorld().playSound(p.getLocation(), Sound.BURP, 2.25F, 1.5F);
		p.getWorld().playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 1);
		inv.addItem(item);
	}
	
	//ArrayList dei Player in attesa del delay tra un uso e l'altro

	public ArrayList<Player> players = new ArrayList<Player>();
	
	//ArrayList di tutte le Snowball lanciate

	public ArrayList<Projectile> snowballs = new ArrayList<Projectile>();
	
	/**
	 * Controllo se viene usato il FunCannon e lanciare una snowball con particles
	 * @param e (Interact Event)
	 */
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPInt(PlayerInteractEvent e) {
		final Player p = e.getPlayer();
		ItemStack item = e.getItem();
		Action action = e.getAction();
		// getItem is null for an empty hand; physical actions such as stepping on pressure plates
		// are dropped too.
		if(action == Action.PHYSICAL || item == null || item.getType() == Material.AIR) {
			return;
			}
			if(action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
			// The numeric type ID and data byte are checked first, then the colour-translated
			// name, ignoring case.
			if(item.getTypeId() == config.getInt("FunCannon.ID") && item.getData().getData() == (byte)config.getInt("FunCannon.IDMetaData")) {
				ItemMeta itemmeta =  item.getItemMeta();
				if(itemmeta.getDisplayName() != null && itemmeta.getDisplayName().equalsIgnoreCase(ChatColor.translateAlternateColorCodes('&', config.getString("FunCannon.Name")))) {
					if(p.hasPermission("lobbyfun.use.funcannon")) {
						// A listed player is still in cooldown, so the click fires nothing but is
						// still cancelled below.
						if(!players.contains(p)) {
							// Velocity is the view direction times 2.0, faster than the ride
							// snowball's 1.5.
							final Snowball snowball = p.launchProjectile(Snowball.class, p.getLocation().getDirection().multiply(2.0f));
							players.add(p);
							snowballs.add(snowball);
							if(config.getBoolean("FunCannon.Particles")) {
								p.getWorld().playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 1);
								// The repeating trail task cancels itself once the snowball is dead.
								new BukkitRunnable() {
								@Override
								public void run() {
								if(!snowball.isDead()) {
									Location loc = snowball.getLocation();
									ParticleEffect.FIREWORKS_SPARK.display(0.0f, 0.0f, 0.0f, 0.06F, 6, loc, Bukkit.getOnlinePlayers());
									}
								else {
									cancel();
									}
							}
							}.runTaskTimer(plugin, 0L, 1L);
							}
							if(config.getBoolean("FunCannon.Sound")) {
							p.getWorld().playSound(p.getLocation(), Sound.FIREWORK_LARGE_BLAST2, 1.85F, 1.75F);
							}
						// The delay is in ticks at 20 per second: UseDelayInSec 3 gives 60 ticks
						// before the player can fire again.
						plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
							@Override
							public void run() {
								players.remove(p);
							}
							}, (config.getInt("FunCannon.UseDelayInSec") * 20L));
						}
					// Cancelled for every permitted click, in cooldown or not, so the item's own
					// right-click use never runs for those players.
					e.setCancelled(true);
					}
				}
			}
		}			
	}
	//Controllo delle snowball che colpiscono un blocco e particles/suoni
	@EventHandler
	public void onProjectileHit(ProjectileHitEvent e) {
		Projectile pr = e.getEntity();
		// A snowball is taken out of snowballs when it hits, so the list holds only those in flight.
		if(snowballs.remove(pr)) {
			if(pr.getShooter() instanceof Player) {
				final World world = pr.getWorld();
				final Location loc = pr.getLocation();
				if(config.getBoolean("FunCannon.ProjectileHit.Sounds")) {
					world.playSound(loc, Sound.BURP, 2.0F, 1.5F);
					world.playSound(loc, Sound.PIG_IDLE, 2.0F, 1.5F);
					}
				if(config.getBoolean("FunCannon.ProjectileHit.Particles")) {
					world.playEffect(loc, Effect.MOBSPAWNER_FLAMES, 1);
					world.playEffect(loc, Effect.ENDER_SIGNAL, 1);
					// A second ender signal at the same spot follows 10 ticks later, half a second
					// at 20 ticks per second.
					plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					@Override
					public void run() {
						world.playEffect(loc, Effect.ENDER_SIGNAL, 1);
				}
				}, 10L);
				// Forty lava particles spread 0.5 on X and Z and none on Y, then two hearts, all
				// shown to every online player.
				ParticleEffect.LAVA.display(0.5F, 0.0F, 0.5F, 0.0f, 40, loc, Bukkit.getOnlinePlayers());
				ParticleEffect.HEART.display(0.0f, 0.0f, 0.0f, 0.0F, 2, loc, Bukkit.getOnlinePlayers());
				}
			}
		}
	}
}
