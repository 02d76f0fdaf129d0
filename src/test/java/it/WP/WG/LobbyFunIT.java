/*
 * Integration test that loads the packaged plug-in, read from the path in the plugin.jar system
 * property, into a mocked Server and drives commands and events through Bukkit's real plugin
 * manager. The server, scheduler, world and log handler mocks are static and shared by every test,
 * and load runs once for the class. clearTasks then resets the scheduler and handler before each
 * test. Helpers build mock players, capture given items and scheduled Runnables so tests can run
 * them by hand, and call checks that no SEVERE record was logged, since the plugin manager logs
 * listener exceptions instead of throwing them.
 */
package it.WP.WG;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.spigotmc.event.entity.EntityDismountEvent;

/**
 * Loads the built jar as the server does, through Bukkit's own plugin manager and loader, and
 * drives each job through events and commands.
 */
public class LobbyFunIT {
	
	// The host's Server and Projectile hold two getOnlinePlayers() and getShooter() that differ
	// only in return type, and a mock of the interface alone may leave out the one the plug-in calls.
	public static abstract class OnlineServer implements Server {
		/**
		 * Being concrete, this method is still mocked by Mockito, and tests stub it with doReturn
		 * because its wildcard return type does not fit thenReturn.
		 */
		public Collection<? extends Player> getOnlinePlayers() {
			return null;
		}
	}
	public static abstract class Ball implements Snowball {
		public ProjectileSource getShooter() {
			return null;
		}
	}
	public static abstract class Shot implements Arrow {
		public ProjectileSource getShooter() {
			return null;
		}
	}
	
	/**
	 * Mocking the abstract class rather than Server gives the mock the getOnlinePlayers signature
	 * that player() stubs.
	 */
	static Server server = mock(OnlineServer.class);
	static BukkitScheduler scheduler = mock(BukkitScheduler.class);
	static World world = mock(World.class);
	static Handler log = mock(Handler.class);
	static JavaPlugin plugin;
	
	@BeforeClass
	public static void load() throws Exception {
		// Copying into a fresh temporary directory puts the plug-in's data folder, and the
		// config.yml written on enable, there rather than beside the build output.
		File jar = new File(Files.createTempDirectory("plugins").toFile(), "WG.jar");
		Files.copy(Paths.get(System.getProperty("plugin.jar")), jar.toPath());
		SimplePluginManager pm = new SimplePluginManager(server, new SimpleCommandMap(server));
		// The logger is stubbed before loading because the loader and plugin manager log through
		// it, and the mocked handler records every published record for call to inspect.
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		Logger.getLogger("server").addHandler(log);
		when(server.getPluginManager()).thenReturn(pm);
		when(server.getScheduler()).thenReturn(scheduler);
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		// Bukkit.setServer accepts only one server per JVM, which is why this setup is static and
		// runs once; plug-in code that calls Bukkit statics reaches this mock.
		Bukkit.setServer(server);
		// Without a registered loader, loadPlugin finds nothing that accepts a .jar file.
		pm.registerInterface(JavaPluginLoader.class);
		plugin = (JavaPlugin) pm.loadPlugin(jar);
		pm.enablePlugin(plugin);
	}
	
	@Before
	public void clearTasks() {
		// Resetting clears both stubs and recorded calls, so verify on the scheduler counts only
		// this test's tasks; the timer stub must therefore be set again below.
		reset(scheduler, log);
		BukkitTask task = mock(BukkitTask.class);
		// Id 7 is the value trailEndsWith expects to see cancelled.
		when(task.getTaskId()).thenReturn(7);
		when(scheduler.runTaskTimer(eq(plugin), any(Runnable.class), anyLong(), anyLong())).thenReturn(task);
	}
	
	/**
	 * Every permission node is granted except the ones listed; the specific stubs override the
	 * anyString stub for those nodes only.
	 */
	static Player player(String... denied) {
		Player p = mock(Player.class);
		when(p.hasPermission(anyString())).thenReturn(true);
		for(String node : denied) {
			when(p.hasPermission(node)).thenReturn(false);
		}
		PlayerInventory inv = mock(PlayerInventory.class);
		when(p.getInventory()).thenReturn(inv);
		when(p.getWorld()).thenReturn(world);
		// A new Location per call keeps a plug-in that edits the returned object from shifting
		// later results; the player stands at 1, 64, 1 with yaw 30 and pitch 15.
		when(p.getLocation()).thenAnswer(i -> new Location(world, 1, 64, 1, 30, 15));
		Player.Spigot spigot = mock(Player.Spigot.class);
		when(p.spigot()).thenReturn(spigot);
		// Each new player replaces the online list, so only the player made last counts as online.
		doReturn(Arrays.asList(p)).when(server).getOnlinePlayers();
		return p;
	}
	
	static String name(String key) {
		return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(key));
	}
	
	/**
	 * The command must report itself handled; an unhandled label is checked separately with
	 * assertFalse.
	 */
	static void command(CommandSender sender, String label, String... args) {
		assertTrue(plugin.onCommand(sender, mock(Command.class), label, args));
	}
	
	static ItemStack give(Player p, String gadget) {
		command(p, "lf", gadget);
		ArgumentCaptor<ItemStack> item = ArgumentCaptor.forClass(ItemStack.class);
		// verify defaults to exactly one call, so this fails if the command added no item or more
		// than one.
		verify(p.getInventory()).addItem(item.capture());
		return item.getValue();
	}
	
	static void assertNamedArrowInSlot(Player p) {
		ArgumentCaptor<ItemStack> arrow = ArgumentCaptor.forClass(ItemStack.class);
		// The configured slot is one-based and setItem takes a zero-based index, so an ArrowSlot
		// of 9 would be checked at index 8.
		verify(p.getInventory()).setItem(eq(plugin.getConfig().getInt("BowX.ArrowSettings.ArrowSlot") - 1), arrow.capture());
		assertEquals(name("BowX.ArrowSettings.ArrowName"), arrow.getValue().getItemMeta().getDisplayName());
	}
	
	static void call(Event e) {
		server.getPluginManager().callEvent(e);
		// Records accumulate from the last reset, so a failure in any earlier event of the same
		// test also fails here.
		verify(log, never()).publish(argThat(r -> r.getLevel() == Level.SEVERE));
	}
	
	static PlayerInteractEvent rightClick(Player p, ItemStack item) {
		// The click is in the air with no clicked block, which is why the block argument is null.
		PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null, BlockFace.SELF);
		call(e);
		return e;
	}
	
	static Runnable delayedTask(long delay) {
		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		// The delay is in ticks; the captured Runnable is never run by the mocked scheduler, so
		// tests run it to end a cooldown.
		verify(scheduler).scheduleSyncDelayedTask(eq(plugin), task.capture(), eq(delay));
		return task.getValue();
	}
	
	static Runnable repeatingTask() {
		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		// Delay 0 and period 1 mean the trail task was scheduled to run every tick.
		verify(scheduler).runTaskTimer(eq(plugin), task.capture(), eq(0L), eq(1L));
		return task.getValue();
	}
	
	static void trailEndsWith(Runnable trail, org.bukkit.entity.Projectile pr) {
		// A dead projectile is the case in which the trail task must cancel itself by the id
		// returned from runTaskTimer.
		when(pr.isDead()).thenReturn(true);
		trail.run();
		verify(scheduler).cancelTask(7);
	}
	
	static Snowball launches(Player p) {
		Snowball ball = projectile(Ball.class, EntityType.SNOWBALL, p, new Location(world, 4, 65, 4));
		when(p.launchProjectile(eq(Snowball.class), any(Vector.class))).thenReturn(ball);
		return ball;
	}
	
	static void launched(Player p, int times) {
		verify(p, times(times)).launchProjectile(eq(Snowball.class), any(Vector.class));
	}
	
	static void shown(Player p, Effect effect) {
		verify(p.spigot()).playEffect(any(), eq(effect), anyInt(), anyInt(), anyFloat(), anyFloat(), anyFloat(), anyFloat(), anyInt(), anyInt());
	}
	
	static <T extends org.bukkit.entity.Projectile> T projectile(Class<T> type, EntityType kind, Player shooter, Location at) {
		T pr = mock(type);
		when(pr.getType()).thenReturn(kind);
		when(pr.getShooter()).thenReturn(shooter);
		when(pr.getWorld()).thenReturn(world);
		// Cloned per call so each caller gets its own copy of the hit location.
		when(pr.getLocation()).thenAnswer(i -> at.clone());
		return pr;
	}
	
	@Test
	public void enableRegistersTheListenersAndWritesTheConfig() {
		HashSet<String> listeners = new HashSet<String>();
		HandlerList.getRegisteredListeners(plugin).forEach(l -> listeners.add(l.getListener().getClass().getSimpleName()));
		assertEquals(new HashSet<String>(Arrays.asList("FearBalls", "FunCannon", "ArcoX")), listeners);
		// HandlerList is global, but only this plug-in registers listeners here, so three hit
		// handlers means one per listener class.
		assertEquals(3, ProjectileHitEvent.getHandlerList().getRegisteredListeners().length);
		YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
		// The file written on enable holds exactly the default key set, nested keys included.
		assertEquals(plugin.getConfig().getDefaults().getKeys(true), saved.getKeys(true));
		assertTrue(saved.getKeys(true).contains("BowX.ArrowSettings.ArrowSlot"));
	}
	
	@Test
	public void commandAnswersHelpListUnknownConsoleAndDenied() {
		Player p = player();
		command(p, "lobbyfun");
		verify(p).sendMessage("§2§lVersion: §7" + System.getProperty("plugin.version"));
		command(p, "lf", "list");
		verify(p).sendMessage(startsWith("§3§lGadgets:"));
		// Listing gadgets plays no sound; only the unknown subcommand below plays the note, and it
		// repeats the version line as a second help message.
		verify(world, never()).playSound(any(), eq(Sound.NOTE_PLING), anyFloat(), anyFloat());
		command(p, "lf", "nothing");
		verify(p, times(2)).sendMessage("§2§lVersion: §7" + System.getProperty("plugin.version"));
		verify(world).playSound(any(), eq(Sound.NOTE_PLING), anyFloat(), anyFloat());
		ConsoleCommandSender console = mock(ConsoleCommandSender.class);
		command(console, "lf");
		verify(console).sendMessage("§4§lOnly for the players!");
		Player denied = player("lobbyfun.use.command");
		command(denied, "lf", "fc");
		verify(denied).sendMessage("§c§lYou don't have permission!");
		verifyNoInteractions(denied.getInventory());
		// A label other than the two aliases used above is reported as not handled.
		assertFalse(plugin.onCommand(p, mock(Command.class), "other", new String[0]));
	}
	
	@Test
	public void gadgetsAreGivenBehindTheirNodes() {
		Player p = player();
		assertEquals(name("FunCannon.Name"), give(p, "fc").getItemMeta().getDisplayName());
		p = player();
		ItemStack ball = give(p, "rideballs");
		assertEquals(Arrays.asList(name("RideBalls.Description")), ball.getItemMeta().getLore());
		assertEquals(plugin.getConfig().getInt("RideBalls.ID"), ball.getTypeId());
		p = player();
		assertEquals(Material.BOW, give(p, "bx").getType());
		assertNamedArrowInSlot(p);
		for(String gadget : new String[] {"funcannon", "rb", "bowx"}) {
			// The short alias rb is guarded by the rideballs node, so denying that node must block
			// it.
			p = player("lobbyfun.give." + (gadget.equals("rb") ? "rideballs" : gadget));
			command(p, "lf", gadget);
			verify(p).sendMessage("§c§lYou don't have permission!");
			verifyNoInteractions(p.getInventory());
		}
	}
	
	@Test
	public void funCannonShootsThenWaitsForTheDelay() {
		Player p = player();
		ItemStack cannon = give(p, "fc");
		Snowball ball = launches(p);
		assertEquals(Event.Result.DENY, rightClick(p, cannon).useItemInHand());
		Runnable trail = repeatingTask();
		trail.run();
		shown(p, Effect.FIREWORKS_SPARK);
		// Seconds become ticks at 20 per second; a setting of 3 would give a delay of 60.
		Runnable cooldown = delayedTask(plugin.getConfig().getInt("FunCannon.UseDelayInSec") * 20L);
		// A click during the cooldown is still denied but launches nothing, so the count stays 1.
		assertEquals(Event.Result.DENY, rightClick(p, cannon).useItemInHand());
		launched(p, 1);
		cooldown.run();
		rightClick(p, cannon);
		launched(p, 2);
		// The hit sound is played at the ball's own location, 4, 65, 4.
		call(new ProjectileHitEvent(ball));
		verify(world).playSound(new Location(world, 4, 65, 4), Sound.PIG_IDLE, 2.0F, 1.5F);
		trailEndsWith(trail, ball);
		ItemMeta renamed = cannon.getItemMeta();
		renamed.setDisplayName("Cannon");
		cannon.setItemMeta(renamed);
		// Running the cooldown again shows that the next two clicks are refused for the item's
		// name, not for the delay.
		cooldown.run();
		rightClick(p, cannon);
		rightClick(p, new ItemStack(cannon.getType()));
		launched(p, 2);
	}
	
	@Test
	public void rideBallCarriesThePlayerAndLiftsThemOnHit() {
		Player p = player();
		ItemStack item = give(p, "rb");
		Snowball ball = launches(p);
		assertEquals(Event.Result.DENY, rightClick(p, item).useItemInHand());
		verify(ball).setPassenger(p);
		verify(p.spigot()).setCollidesWithEntities(false);
		when(p.isInsideVehicle()).thenReturn(true);
		call(new ProjectileHitEvent(ball));
		verify(p.spigot()).setCollidesWithEntities(true);
		verify(ball).remove();
		// The teleport target is the player's location raised by one block, with yaw and pitch
		// kept: 1, 64, 1 becomes 1, 65, 1.
		verify(p).teleport(new Location(world, 1, 65, 1, 30, 15));
		trailEndsWith(repeatingTask(), ball);
		rightClick(p, new ItemStack(item.getType()));
		Snowball left = launches(p);
		when(p.isInsideVehicle()).thenReturn(false);
		rightClick(p, item);
		when(p.isInsideVehicle()).thenReturn(true);
		// Dismounting removes the ball, and the hit that follows must not teleport again, so the
		// teleport count stays 1.
		call(new EntityDismountEvent(p, left));
		verify(left).remove();
		call(new ProjectileHitEvent(left));
		verify(p, times(1)).teleport(any(Location.class));
	}
	
	@Test
	public void bowXArrowTeleportsItsShooter() {
		Player p = player();
		ItemStack bow = give(p, "bx");
		Arrow arrow = projectile(Shot.class, EntityType.ARROW, p, new Location(world, 8, 70, 8));
		call(new EntityShootBowEvent(p, bow, arrow, 1F));
		Runnable trail = repeatingTask();
		trail.run();
		shown(p, Effect.HEART);
		call(new ProjectileHitEvent(arrow));
		// The player lands half a block above the arrow's hit point, 8, 70, 8, keeping their own
		// yaw 30 and pitch 15.
		verify(p).teleport(new Location(world, 8, 70.5, 8, 30, 15));
		trailEndsWith(trail, arrow);
		Arrow other = projectile(Shot.class, EntityType.ARROW, p, new Location(world, 8, 70, 8));
		// A bow without the gadget's meta is not tracked, so its arrow's hit teleports nobody.
		call(new EntityShootBowEvent(p, new ItemStack(Material.BOW), other, 1F));
		call(new ProjectileHitEvent(other));
		verify(p, times(1)).teleport(any(Location.class));
	}
	
	@Test
	public void joinGivesTheNamedArrow() {
		Player p = player();
		call(new PlayerJoinEvent(p, "joined"));
		assertNamedArrowInSlot(p);
	}
	
	@SuppressWarnings("deprecation")
	@Test
	public void onlyFallDamageIsCancelled() {
		Player p = player();
		EntityDamageEvent fall = new EntityDamageEvent(p, DamageCause.FALL, 4.0);
		call(fall);
		assertTrue(fall.isCancelled());
		EntityDamageEvent hit = new EntityDamageEvent(p, DamageCause.ENTITY_ATTACK, 4.0);
		call(hit);
		assertFalse(hit.isCancelled());
	}
	
	@Test
	public void particlesReachPlayersInTheSameWorldOnly() throws Exception {
		Player here = player();
		Player away = mock(Player.class);
		when(away.getWorld()).thenReturn(mock(World.class));
		Location at = new Location(world, 2, 3, 4);
		@SuppressWarnings({"unchecked", "rawtypes"})
		Object redstone = Enum.valueOf((Class) plugin.getClass().getClassLoader().loadClass("it.WP.WG.ParticleEffect"), "REDSTONE");
		redstone.getClass().getMethod("display", float.class, float.class, float.class, float.class, int.class, Location.class, Collection.class)
			.invoke(redstone, 0.1F, 0.2F, 0.3F, 0F, 6, at, (List<Player>) Arrays.asList(here, away));
		// The offsets, speed and count arrive unchanged, with REDSTONE mapped to COLOURED_DUST.
		verify(here.spigot()).playEffect(eq(at), eq(Effect.COLOURED_DUST), eq(0), eq(0), eq(0.1F), eq(0.2F), eq(0.3F), eq(0F), eq(6), anyInt());
		// The player in another world is filtered out before its Spigot handle is even fetched.
		verify(away, never()).spigot();
	}
}
