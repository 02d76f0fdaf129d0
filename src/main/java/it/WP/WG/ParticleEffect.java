/*
 * Maps a fixed set of names to Bukkit effects and sends one of them through each player's Spigot
 * handle, filtered by world, with the caller's offsets, speed and particle count.
 */
package it.WP.WG;

import java.util.Collection;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public enum ParticleEffect {
	
	HEART(Effect.HEART),
	FLAME(Effect.FLAME),
	REDSTONE(Effect.COLOURED_DUST),
	FIREWORKS_SPARK(Effect.FIREWORKS_SPARK),
	LAVA(Effect.LAVA_POP);
	
	private final Effect effect;
	ParticleEffect(Effect effect) {
		this.effect = effect;
	}
	/**
	 * Mostra la particella nel punto dato ai player che sono nel suo mondo
	 */
	public void display(float offsetX, float offsetY, float offsetZ, float speed, int amount, Location center, Collection<? extends Player> players) {
		for(Player p : players) {
			if(p.getWorld().equals(center.getWorld())) {
			// The two zeros fill Spigot's id and data arguments, and 64 is the view radius passed
			// with every call; players in another world are skipped before this call.
			p.spigot().playEffect(center, effect, 0, 0, offsetX, offsetY, offsetZ, speed, amount, 64);
			}
		}
	}
}
