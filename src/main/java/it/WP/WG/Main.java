/*
 * Plugin entry point: on enable it builds the three gadget listeners and saves the config with its
 * defaults, and it answers the lobbyfun command. Each listener registers itself and keeps the
 * config in a static field, which the give methods called from onCommand rely on.
 */
package it.WP.WG;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	
	FileConfiguration config;
	//Necessario per salvare la config e registrare gli eventi
	@Override
	public void onEnable() {
		// The listeners hold the object returned by getConfig, the same one whose defaults are
		// copied next, so they see those defaults too.
		registerEvents();
		config = this.getConfig();
		// copyDefaults makes saveConfig write any default keys missing from the saved file.
		config.options().copyDefaults(true);
		saveConfig();
	}
	//Registra tutti gli eventi
	public void registerEvents() {
		new FearBalls(this);
		new FunCannon(this);
		new ArcoX(this);
	}
	//Gestione dei comandi
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Compares the label typed, so lobbyfun and the lf alias are both handled; other labels
		// return false.
		if(label.equalsIgnoreCase("lobbyfun") || label.equalsIgnoreCase("lf")) {
			if(sender instanceof Player) {
				Player p = (Player) sender;
				if(p.hasPermission("lobbyfun.use.command")) {
					// Exactly one argument picks a gadget or the list; zero or several show the
					// help text below.
					if(args.length == 1) {
						if(args[0].equalsIgnoreCase("funcannon") || args[0].equalsIgnoreCase("fc")) {
							if(p.hasPermission("lobbyfun.give.funcannon")) {
							// Each gadget needs its own give permission on top of
							// lobbyfun.use.command.
							FunCannon.giveFunLauncher(p);
							}
							else {
							p.sendMessage("§c§lYou don't have permission!");
							}
						}
						else if(args[0].equalsIgnoreCase("rideballs") || args[0].equalsIgnoreCase("rb")) {
							if(p.hasPermission("lobbyfun.give.rideballs")) {
							FearBalls.giveFearBalls(p);
							}
							else {
							p.sendMessage("§c§lYou don't have permission!");
							}
						}
						else if(args[0].equalsIgnoreCase("bx") || args[0].equalsIgnoreCase("bowx")) {
							if(p.hasPermission("lobbyfun.give.bowx")) {
							ArcoX.giveArcoX(p);
							}
							else {
							p.sendMessage("§c§lYou don't have permission!");
							}
						}
						else if(args[0].equalsIgnoreCase("list")) {
						p.sendMessage("§a§l§m-------§r §6§lLobby§e§lFuns §a§l§m-------§r");
						p.sendMessage("§3§lGadgets: §a§l- §9§l'§bfuncannon§9§l' §a§lo §9§l'§bfc§9§l'§3§l,");
						p.sendMessage("                 §a§l- §9§l'§brideballs§9§l' §a§lo §9§l'§brb§9§l'");
						p.sendMessage("                 §a§l- §9§l'§bbx§9§l' §a§lo §9§l'§bbowx§9§l'");
						return true;
						}
						else {
						// Any unknown argument gets the help text plus a note sound.
						p.sendMessage("§a§l§m-------§r §6§lLobby§e§lFuns §a§l§m-------§r");
						p.sendMessage("§2§lDeveloper: §7ExampleDev");
						p.sendMessage("§2§lVersion: §7" + this.getDescription().getVersion());
						p.sendMessage("§2§l/lf [Gadget] §7- For give yourself the gadget");
						p.sendMessage("§2§l/lf list §7- For the list of the gadgets");
						p.getWorld().playSound(p.getLocation(), Sound.NOTE_PLING, 1.75F, 1.65F);
						return true;
						}
					}
					else {
					p.sendMessage("§a§l§m-------§r §6§lLobby§e§lFuns §a§l§m-------§r");
					p.sendMessage("§2§lDeveloper: §7ExampleDev");
					p.sendMessage("§2§lVersion: §7" + this.getDescription().getVersion());
					p.sendMessage("§2§l/lf [Gadget] §7- For give yourself the gadget");
					p.sendMessage("§2§l/lf list §7- For the list of the gadgets");
					}
				}
				else {
				p.sendMessage("§c§lYou don't have permission!");
				}
			}
			else {
			sender.sendMessage("§4§lOnly for the players!");
			}
			// Returning true for every handled case stops Bukkit from printing the command's usage
			// message.
			return true;
		}
		return false;
	}
}
