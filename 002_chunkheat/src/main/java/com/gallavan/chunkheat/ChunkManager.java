/*
 * Keeps a heat value for each chunk in the configured worlds and uses it to throttle mob spawning.
 * Spawns and deaths of non-player living entities add heat, and a once-per-second task cools each
 * chunk or drops it after its expiry time. A configured formula turns a chunk's current heat into
 * a spawn chance, and a spawn that loses the random roll is cancelled. The constructor loads
 * settings and persisted chunks before it registers the listener and starts the timer, and
 * saveDownChunks writes the map back to the chunk configuration.
 */
package com.gallavan.chunkheat;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.crytec.phoenix.api.utils.UtilChunk;
import org.apache.commons.lang3.tuple.Pair;
import parsii.eval.Expression;
import parsii.eval.Parser;
import parsii.eval.Scope;
import parsii.eval.Variable;
import parsii.tokenizer.ParseException;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;

public class ChunkManager implements Listener {

	private final ChunkHeatCore plugin;
	private final FileConfiguration config;
	private final FileConfiguration chunks;
	private final Set<String> worldNames = Sets.newHashSet();

	/**
	 * Keyed by the chunk key from UtilChunk; the left value is current heat, the right is the
	 * wall-clock time in milliseconds after which the entry is removed.
	 */
	private final Map<Long, Pair<Long, Long>> chunkHeat = Maps.newHashMap();

	private final Map<EntityType, Long> entitySpawnHeats = Maps.newHashMap();
	private final Map<EntityType, Long> entityDeathHeats = Maps.newHashMap();

	private final long maxHeat;
	private final int baseSpawnHeat;
	private final int baseDeathHeat;
	private final int coolingPerSecond;
	private final long cleanUpMs;
	private final boolean useMobValues;

	protected ChunkManager(final ChunkHeatCore plugin) {
		this.plugin = plugin;

		config = plugin.getFileManager().getConfig();
		chunks = plugin.getFileManager().getChunkConfig();
		maxHeat = config.getLong("ChunkMaxHeat", 1000L);
		baseSpawnHeat = config.getInt("BaseSpawnHeat", 20);
		baseDeathHeat = config.getInt("BaseDeathHeat", 100);
		coolingPerSecond = config.getInt("ChunkCoolingPerSecond", 1);
		// Converts hours to milliseconds using long arithmetic from 60L onward; the default 168
		// hours gives 168 * 3,600,000 = 604,800,000 ms.
		cleanUpMs = config.getInt("CleanUpHours", 24 * 7) * 60L * 60 * 1000;
		useMobValues = config.getBoolean("UseExtraMobHeat", false);
		worldNames.addAll(config.getStringList("Worlds"));

		// Java runs the field initializers below before this body, so scope and its variables
		// already exist when the formula is parsed.
		try {
			// The formula is bound to the variables declared below; if parsing fails, formular stays
			// null and the first spawn in a chunk that already has heat will throw in canSpawn.
			formular = Parser.parse(config.getString("Formular"), scope);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Every living non-player type gets both a spawn and a death entry, from MobHeat.<TYPE> or
		// the default 10, so the map lookups in canSpawn and the generate methods find a value for
		// these types.
		for (final EntityType type : EntityType.values()) {
			if (!type.isAlive() || type == EntityType.PLAYER) {
				continue;
			}

			if (config.isSet("MobHeat." + type.toString() + ".SpawnHeat")) {
				entitySpawnHeats.put(type, config.getLong("MobHeat." + type.toString() + ".SpawnHeat"));
				entityDeathHeats.put(type, config.getLong("MobHeat." + type.toString() + ".DeathHeat"));
			} else {
				entitySpawnHeats.put(type, 10L);
				entityDeathHeats.put(type, 10L);
				plugin.getLogger().warning("Type " + type.toString() + " was not found in config. Using default heat. (10)");
			}
		}

		// Requires a MobHeat section, and each key must be an exact EntityType constant name or
		// valueOf throws.
		for (final String key : config.getConfigurationSection("MobHeat").getKeys(false)) {
			entitySpawnHeats.put(EntityType.valueOf(key), config.getLong("MobHeat." + key + ".SpawnHeat", 10L));
			entityDeathHeats.put(EntityType.valueOf(key), config.getLong("MobHeat." + key + ".DeathHeat", 10L));
		}

		// The map is filled before events are registered, so the first spawn already sees
		// persisted heat; the timer waits 20 ticks and repeats every 20 ticks, one second at the
		// normal tick rate.
		loadUpChunkMap();
		Bukkit.getPluginManager().registerEvents(this, plugin);
		Bukkit.getScheduler().runTaskTimer(plugin, new CooldownThread(this), 20L, 20L);
	}

	/**
	 * These variables come from the same scope the formula was parsed with, so setting them in
	 * canSpawn feeds the expression.
	 */
	private final Scope scope = new Scope();
	private final Variable varMaxHeat = scope.getVariable("maxHeat");
	private final Variable baseSpawn = scope.getVariable("baseSpawn");
	private final Variable baseDeath = scope.getVariable("baseDeath");

	private final Variable varChunkHeat = scope.getVariable("chunkHeat");
	private final Variable entitySpawn = scope.getVariable("entitySpawn");
	private final Variable entityDeath = scope.getVariable("entityDeath");

	private Expression formular = null;

	@EventHandler
	public void onMobSpawn(final EntitySpawnEvent event) {
		final Entity entity = event.getEntity();
		if (!worldNames.contains(event.getLocation().getWorld().getName())) {
			return;
		}
		if (entity instanceof LivingEntity) {
			if (entity instanceof Player) {
				return;
			}
			// The chance check comes before any heat is added, so a cancelled spawn leaves the
			// chunk's heat unchanged.
			final long chunkID = UtilChunk.getChunkKey(event.getLocation());

			if (!canSpawn(entity.getType(), chunkID)) {
				event.setCancelled(true);
				return;
			}

			// Asynchronous events hand the update to the main thread, keeping every change to
			// chunkHeat on the same thread as the timer.
			if (event.isAsynchronous()) {
				Bukkit.getScheduler().runTask(plugin, () -> {
					addHeat(chunkID, generateSpawnHeat(entity));
				});
			} else {
				addHeat(chunkID, generateSpawnHeat(entity));
			}
		}
	}

	@EventHandler
	public void onMobDeath(final EntityDeathEvent event) {
		final Entity entity = event.getEntity();
		if (!worldNames.contains(entity.getLocation().getWorld().getName())) {
			return;
		}
		if (entity instanceof LivingEntity) {
			if (entity instanceof Player) {
				return;
			}
			final long chunkID = UtilChunk.getChunkKey(event.getEntity().getLocation());

			if (event.isAsynchronous()) {
				Bukkit.getScheduler().runTask(plugin, () -> {
					addHeat(chunkID, generateDeathHeat(entity));
				});
			} else {
				addHeat(chunkID, generateDeathHeat(entity));
			}
		}
	}

	/**
	 * A chunk with no entry always allows the spawn. Otherwise the formula result is compared with
	 * a uniform value in [0, 1): a result of 0.3 lets about 30% of spawns through, 1 or more
	 * always allows, and 0 or less always cancels.
	 */
	private boolean canSpawn(final EntityType type, final long chunkID) {
		if (!chunkHeat.containsKey(chunkID)) {
			return true;
		}
		final double currentHeat = chunkHeat.get(chunkID).getKey();
		baseDeath.setValue(baseDeathHeat);
		baseSpawn.setValue(baseSpawnHeat);
		varChunkHeat.setValue(currentHeat);
		entityDeath.setValue(entityDeathHeats.get(type));
		entitySpawn.setValue(entitySpawnHeats.get(type));
		varMaxHeat.setValue(maxHeat);
		final double chance = formular.evaluate();

		if (ThreadLocalRandom.current().nextDouble() < chance) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, heat 5 with cooling 1 becomes 4, while heat 1 reaches 0 and the entry is
	 * removed.
	 */
	private void coolChunk(final long chunkID, final long cooling) {
		if (!chunkHeat.containsKey(chunkID)) {
			return;
		}
		final Pair<Long, Long> pair = chunkHeat.get(chunkID);

		if (pair.getKey() - cooling <= 0) {
			chunkHeat.remove(chunkID);
			return;
		}
		// Cooling keeps the expiry, so the clean-up time still counts from the last heat added.
		chunkHeat.put(chunkID, Pair.of(pair.getKey() - cooling, pair.getValue()));
	}

	/**
	 * With UseExtraMobHeat on, a base of 100 plus a per-type value of 10 gives 110; with it off,
	 * only the base is used.
	 */
	private long generateDeathHeat(final Entity entity) {
		long heat = baseDeathHeat;
		if (useMobValues) {
			heat += entityDeathHeats.get(entity.getType());
		}
		return heat;
	}

	private long generateSpawnHeat(final Entity entity) {
		long heat = baseSpawnHeat;
		if (useMobValues) {
			heat += entitySpawnHeats.get(entity.getType());
		}
		return heat;
	}

	/**
	 * Every call resets the expiry to now plus cleanUpMs. The clamp applies only to an existing
	 * entry: with maxHeat 1000 and current heat 950, adding 100 is cut to 50, which gives 1000.
	 */
	private void addHeat(final Long chunkID, long heat) {
		if (!chunkHeat.containsKey(chunkID)) {
			// Not exists
			chunkHeat.put(chunkID, Pair.of(heat, System.currentTimeMillis() + cleanUpMs));
		} else {
			final Pair<Long, Long> pair = chunkHeat.get(chunkID);
			// Already exists
			if (heat + pair.getKey() > maxHeat) {
				heat = maxHeat - pair.getKey();
			}
			chunkHeat.put(chunkID, Pair.of(pair.getKey() + heat, System.currentTimeMillis() + cleanUpMs));
		}

	}

	/**
	 * Clears every top-level key, then writes each entry as "heat#expiry" under its chunk key;
	 * only the in-memory configuration changes here.
	 */
	protected void saveDownChunks() {
		System.out.println("Saving chunks");
		for (final String key : chunks.getKeys(false)) {
			chunks.set(key, null);
		}
		chunkHeat.forEach((ch, pair) -> {
			final String pairStr = pair.getLeft() + "#" + pair.getRight();
			chunks.set(ch + "", pairStr);
		});

	}

	/**
	 * Reads the format saveDownChunks writes: key "123" with value "40#5000" becomes chunk 123
	 * with heat 40 and expiry 5000.
	 */
	private void loadUpChunkMap() {
		for (final String key : chunks.getKeys(false)) {
			final String entry = chunks.getString(key);

			chunkHeat.put(Long.parseLong(key), Pair.of(Long.valueOf(entry.split("#")[0]), Long.valueOf(entry.split("#")[1])));
		}
	}

	/**
	 * Runs on the main thread through runTaskTimer. Each removal or cooling step is scheduled as
	 * its own task instead of being done inside forEach, because changing a HashMap while
	 * iterating it would throw ConcurrentModificationException.
	 */
	private final static class CooldownThread implements Runnable {
		private final ChunkManager chunkManager;

		private CooldownThread(final ChunkManager chunkManager) {
			this.chunkManager = chunkManager;
		}

		@Override
		public void run() {

			chunkManager.chunkHeat.forEach((id, pair) -> {
				if (System.currentTimeMillis() >= pair.getValue()) {
					Bukkit.getScheduler().runTask(chunkManager.plugin, () -> chunkManager.chunkHeat.remove(id));
				} else {
					Bukkit.getScheduler().runTask(chunkManager.plugin, () -> chunkManager.coolChunk(id, chunkManager.coolingPerSecond));
				}
			});
		}
	}
}
