/*
 * Turns a named bow into a teleport bow: an arrow it fires moves its shooter to where that arrow
 * lands. The constructor registers the instance for events and fills the static config field, so
 * giveArcoX can only be called once an instance exists. onPShoot records qualifying arrows in the
 * arrows list and onPHit consumes them, so that list is the only link between a shot and its
 * teleport. The join handler can hand out the named arrow, and onPFall cancels fall damage for
 * every player when No_FallDamage is set.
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
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;

public class ArcoX implements Listener {
	
	/**
	 * Owning plugin, needed to schedule the particle trail task.
	 */
	Main plugin;
	/**
	 * Static so the static giveArcoX can read it; filled by the constructor.
	 */
	static FileConfiguration config;
	public ArcoX(Main main) {
		main.getServer().getPluginManager().registerEvents(this, main);
		plugin = main;
		config = main.getConfig();
	}
	/**
	 * Dà la freccia della BowX ai player che entrano nel server, se abilitato
	 * @param e (Join Event)
	 */
	@EventHandler
	public void onPJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();	
		if(config.getBoolean("BowX.ArrowSettings.GiveOnJoin")) {
		ItemStack arrowItem = new ItemStack(Material.ARROW, 1);
		ItemMeta arrowMeta = arrowItem.getItemMeta();
		arrowMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', config.getString("BowX.ArrowSettings.ArrowName")));
		arrowItem.setItemMeta(arrowMeta);
		PlayerInventory inv = p.getInventory();
		// ArrowSlot is one-based: 9 becomes index 8, the last hotbar slot, and whatever sits there
		// is replaced.
		inv.setItem(config.getInt("BowX.ArrowSettings.ArrowSlot") -1, arrowItem);
		}
	}
	/**
	 * Dà la BowX e la sua freccia al player, per l'utilizzo in un command
	 * @param p (Player)
	 */
	public static void giveArcoX(Player p) {
		ItemStack item = new ItemStack(Material.BOW, 1);
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', config.getString("BowX.Name")));
		meta.setLore(Arrays.asList(ChatColor.translateAlternateColorCodes('&', config.getString("BowX.Description"))));
		if(config.getBoolean("BowX.Enchantment")) {
		// Infinity lets the bow fire without using up the single arrow it gives out; the true flag
		// skips the enchantment's level limits.
		meta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
		}
		item.setItemMeta(meta);
		ItemStack arrowItem = new ItemStack(Material.ARROW, 1);
		ItemMeta arrowMeta = arrowItem.getItemMeta();
		arrowMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', config.getString("BowX.ArrowSettings.ArrowName")));
		arrowItem.setItemMeta(arrowMeta);
		PlayerInventory inv = p.getInventory();
		inv.addItem(item);
		// The arrow goes to the configured slot after the bow has taken a free slot, using the
		// same one-based slot rule as onPJoin.
		inv.setItem(config.getInt("BowX.ArrowSettings.ArrowSlot") -1, arrowItem);
		p.getWorld().playSound(p.getLocation(), Sound.BURP, 2.25F, 1.5F);
		p.getWorld().playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 1);
	}
	
	//Arraylist di tutti le frecce che sono state lanciate
	
	public ArrayList<Projectile> arrows = new ArrayList<Projectile>();
	
	/**
	 * Controlla se viene sparata una freccia con l'arco speciale e salva la freccia nell'array
	 * @param e (BowShoot)
	 */
	@EventHandler
	public void onPShoot(EntityShootBowEvent e) {
		LivingEntity entity = e.getEntity();
		if(entity instanceof Player) {
			ItemStack bow = e.getBow();
			ItemMeta bowmeta = bow.getItemMeta();
			// Stop unless a non-air bow with a display name fired the shot.
			if(bow == null || bow.getType() == Material.AIR || bowmeta == null || bowmeta.getDisplayName() == null) {
				return;
				}
			else if(bowmeta.getDisplayName().equalsIgnoreCase(ChatColor.translateAlternateColorCodes('&', config.getString("BowX.Name")))) {
				Entity projectile = e.getProjectile();
				final Player p = (Player) entity;
				if(projectile instanceof Projectile) {
					// Without the permission the arrow flies as usual and is not recorded, so
					// onPHit will not teleport its shooter.
					if(p.hasPermission("lobbyfun.use.bowx")) {
					final Projectile arrow = (Projectile) projectile;
					arrows.add(arrow);
					if(config.getBoolean("BowX.Particles")) {
						// The repeating task runs every tick and cancels itself once the arrow is
						// dead.
						new BukkitRunnable() {
						@Override
						public void run() {
							if(!arrow.isDead()) {
							ParticleEffect.HEART.display(0.0f, 0.0f, 0.0f, 0.0F, 2, arrow.getLocation(), Bukkit.getOnlinePlayers());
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
	}
	/**
	 * Controlla dove atterra la freccia e teletrasporta lì il player
	 * @param e (Projectile)
	 */
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPHit(ProjectileHitEvent e) {
		Entity entity = e.getEntity();
		if(entity instanceof Projectile && entity.getType() == EntityType.ARROW) {
			Projectile arrow = (Projectile) entity;
			ProjectileSource shooter = arrow.getShooter();
			if(shooter instanceof Player) {
				final Player p = (Player) shooter;
				// Only arrows recorded by onPShoot teleport; removing them here keeps the list
				// from holding arrows that have already landed.
				if(arrows.contains(arrow)) {
					arrows.remove(arrow);
					arrow.remove();
					// Half a block above the landing point, with the player's current pitch and
					// yaw copied so the view direction does not change after the teleport.
					Location loc = arrow.getLocation().add(0, 0.5, 0);
					loc.setPitch(p.getLocation().getPitch());
					loc.setYaw(p.getLocation().getYaw());
					p.teleport(loc);
					if(config.getBoolean("BowX.ArrowHit.Particles")) {
						ParticleEffect.FLAME.display(0.2F, 0.2F, 0.2F, 0.05F, 20, loc, Bukkit.getOnlinePlayers());
					}
					if(config.getBoolean("BowX.ArrowHit.Sound")) {
						p.getWorld().playSound(p.getLocation(), Sound.IRONGOLEM_THROW, 1.35F, 0.8F);
					}
					if(config.getBoolean("BowX.ArrowHit.FinalJump")) {
					// The view direction is scaled to 0.2 and its Y replaced by 1.6: a player
					// looking level due north, direction (0, 0, -1), gets velocity (0, 1.6, -0.2),
					// a mostly vertical hop.
					p.setVelocity(p.getLocation().getDirection().multiply(0.2f).setY(1.6));
					}
				}
			}
		}
	}
	/**
	 * Evita la fall damage
	 * @param e (DamageEvent)
	 */
	@EventHandler
	public void onPFall(EntityDamageEvent e) {
		DamageCause cause = e.getCause();
		Entity entity = e.getEntity();
		if(entity instanceof Player) {
			Player p = (Player) entity;
			if(cause == DamageCause.FALL) {
				// This applies to every fall of every player, not only after a BowX teleport.
				if(config.getBoolean("No_FallDamage")) {
				e.setCancelled(true);
				e.setDamage(0.0);
				}
			}
		}
	}
}
