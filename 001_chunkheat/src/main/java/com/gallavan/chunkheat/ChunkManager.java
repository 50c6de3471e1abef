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
     * Maps a chunk key to a pair of current heat and the expiry time in epoch milliseconds.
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

    protected ChunkManager(ChunkHeatCore plugin) {
        this.plugin = plugin;
        this.config = plugin.getFileManager().getConfig();
        this.chunks = plugin.getFileManager().getChunkConfig();

        this.maxHeat = config.getLong("ChunkMaxHeat", 1000);
        this.baseSpawnHeat = config.getInt("BaseSpawnHeat", 20);
        this.baseDeathHeat = config.getInt("BaseDeathHeat", 100);
        this.coolingPerSecond = config.getInt("ChunkCoolingPerSecond", 1);
        // Hours become milliseconds as a long; 168 hours gives 604800000 ms.
        this.cleanUpMs = config.getInt("CleanUpHours", 168) * 3600000L;
        this.useMobValues = config.getBoolean("UseExtraMobHeat", false);

        worldNames.addAll(config.getStringList("Worlds"));
        try {
          // Field initializers run before this body, so the scope and variables already exist; on
          // a parse error the formula stays null and canSpawn fails later.
          this.formular = Parser.parse(config.getString("Formular"), scope);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each key must be an exact EntityType name, or valueOf throws and the constructor aborts;
        // a missing MobHeat section also fails here.
        for(String key : config.getConfigurationSection("MobHeat").getKeys(false)) {
            entitySpawnHeats.put(EntityType.valueOf(key), config.getLong("MobHeat." + key + ".SpawnHeat", 10));
            entityDeathHeats.put(EntityType.valueOf(key), config.getLong("MobHeat." + key + ".DeathHeat", 10));
        }

        loadUpChunkMap();

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Runs every 20 ticks, which is about once per second on a normal server.
        Bukkit.getScheduler().runTaskTimer(plugin, new CooldownThread(this), 20, 20);

    }

    /* Utility **/

    private final Scope scope = new Scope();

    private final Variable varMaxHeat    = scope.getVariable("maxHeat");
    private final Variable varBaseSpawn  = scope.getVariable("baseSpawn");
    private final Variable varBaseDeath  = scope.getVariable("baseDeath");
    private final Variable varChunkHeat  = scope.getVariable("chunkHeat");
    private final Variable varEntitySpawn= scope.getVariable("entitySpawn");
    private final Variable varEntityDeath= scope.getVariable("entityDeath");

    private Expression formular = null;

    /**
     *
     * The mob spawn event with a newly generated heat system.
     *
     * You can change the spawn heat & death heat in the config.
     * Whether the mob spawns is decided by the configured formula.
     *
     * @param event - The spawn event
     */

    @EventHandler
    public void onMobSpawn(EntitySpawnEvent event) {
        Entity entity = event.getEntity();

        // Only the worlds listed under Worlds are tracked; others spawn freely and gain no heat.
        if (!this.worldNames.contains(event.getLocation().getWorld().getName())) return;

        if (entity instanceof LivingEntity && !(entity instanceof Player)) {

            long chunkID = UtilChunk.getChunkKey(event.getLocation());

            if (!canSpawn(entity.getType(), chunkID)) {
                event.setCancelled(true);
                return;
            }

            // Heat map changes are moved onto the main thread when the event is asynchronous.
            if (event.isAsynchronous())
                Bukkit.getScheduler().runTask(plugin, () -> {
                    addHeat(chunkID, generateSpawnHeat(entity));
                });
            else
                addHeat(chunkID, generateSpawnHeat(entity));

            return;
        }

    }

    /**
     *
     * The mob death event with a newly generated heat system.
     *
     * You can change the death heat in the config.
     *
     * @param event - The death event
     */

    @EventHandler
    public void onMobDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();

        if (!this.worldNames.contains(entity.getLocation().getWorld().getName())) return;

        if (entity instanceof LivingEntity && !(entity instanceof Player)) {

            long chunkID = UtilChunk.getChunkKey(event.getEntity().getLocation());

            if (event.isAsynchronous())
                Bukkit.getScheduler().runTask(plugin, () -> {
                    addHeat(chunkID, generateDeathHeat(entity));
                });
            else
                addHeat(chunkID, generateDeathHeat(entity));

            return;
        }

    }

    /**
     *
     * Method to determine whether or not a mob spawn should be successful.
     *
     * The spawn chance is computed by the configured formula from the chunk heat and the heat values
     *
     * @param type - The EntityType of the mob trying to spawn
     * @param chunkID - The ID of the chunk the mob is trying to spawn in
     * @return - Returns true if the chunk is not in the HashMap yet
     * @return - Returns true if the spawning condition was met and the spawn is allowed
     * @return - Returns false if the spawning condition was not met and the spawn should be canceled

     */
    private boolean canSpawn(EntityType type, long chunkID) {

        // A chunk with no recorded heat always allows the spawn.
        if (!chunkHeat.containsKey(chunkID)) return true;

        double currentHeat = chunkHeat.get(chunkID).getKey();

			varBaseDeath.setValue(baseDeathHeat);
			varBaseSpawn.setValue(baseSpawnHeat);
			varChunkHeat.setValue(currentHeat);
			// A type not listed under MobHeat counts with the default heat of 10.
			varEntityDeath.setValue(entityDeathHeats.getOrDefault(type, 10L));
			varEntitySpawn.setValue(entitySpawnHeats.getOrDefault(type, 10L));
			varMaxHeat.setValue(maxHeat);

        // The formula result is treated as a probability; values of 1 or more always allow and 0
        // or less always deny.
        double chance = formular.evaluate();

        if (ThreadLocalRandom.current().nextDouble() < chance) {
            return true;
        }

        return false;

    }

    /**
     *
     * Cools a chunk by the given amount and removes it once its heat drops to 0 or below
     *
     * @param chunkID - The ID of the chunk that gets cooled
     * @param cooling - The amount which gets cooled of the current chunk heat
     */

    private void coolChunk(long chunkID, long cooling) {

        if (!chunkHeat.containsKey(chunkID)) return;
        Pair<Long, Long> pair = chunkHeat.get(chunkID);

        // Heat reaching 0 or less removes the entry, so the map never holds non-positive heat.
        if (pair.getKey() - cooling <= 0) {
            chunkHeat.remove(chunkID);
            return;
        }

        // Cooling keeps the expiry, so the clean-up time still counts from the last heat added.
        chunkHeat.put(chunkID, Pair.of(pair.getKey() - cooling, pair.getValue()));

    }

    /**
     *
     * Generates a heat value for the chunk the mob has died in
     * It takes the baseDeathHeat & the death heat of the mob type if the "UseExtraMobHeat" is set to true in the config
     *
     * @param entity - The Entity that is currently being killed
     * @return - Returns a long generated from baseDeathHeat + mobDeathHeat
     */

    private long generateDeathHeat(Entity entity) {
        long heat = baseDeathHeat;
        if (useMobValues) {
            heat += entityDeathHeats.getOrDefault(entity.getType(), 10L);
        }
        return heat;
    }

    /**
     *
     * Generates a heat value for the chunk the mob has spawned in
     * It takes the baseSpawnHeat & the spawn heat of the mob type if the "UseExtraMobHeat" is set to true in the config
     *
     * @param entity - The Entity that is currently being spawned
     * @return - Returns a long generated from baseSpawnHeat + mobSpawnHeat
     */

    private long generateSpawnHeat(Entity entity) {
        long heat = baseSpawnHeat;
        if (useMobValues) {
            heat += entitySpawnHeats.getOrDefault(entity.getType(), 10L);
        }
        return heat;
    }

    /**
     *
     *  Adds heat to a chunk, capped at maxHeat
     *
     * @param chunkID - The ID of the chunk that heat should be added to
     * @param heat - The amount of heat that will be added
     *
     * The chunk entry expires after the configured clean-up time
     */

    private void addHeat(Long chunkID, long heat) {

        if (!chunkHeat.containsKey(chunkID)) {
            chunkHeat.put(chunkID, Pair.of(heat, System.currentTimeMillis() + cleanUpMs));
        } else {
            Pair<Long, Long> pair = chunkHeat.get(chunkID);
            // The addition is clamped so stored heat never exceeds maxHeat; with 950 stored, 100
            // added and max 1000, only 50 is added.
            if (heat + pair.getKey() > maxHeat) heat = maxHeat - pair.getKey();
            chunkHeat.put(chunkID, Pair.of(pair.getKey() + heat, System.currentTimeMillis() + cleanUpMs));
        }

    }

    protected void saveDownChunks() {
        System.out.println("Saving chunks");

        // Old keys are cleared first so chunks that have cooled off do not survive in the file.
        for (String key : chunks.getKeys(false)) {
            chunks.set(key, null);
        }

        this.chunkHeat.forEach((ch, pair) -> {
            // Stored as "heat#expiry", the format loadUpChunkMap splits on.
            String pairStr = pair.getLeft() + "#" + pair.getRight();
            chunks.set(ch + "", pairStr);
        });

    }

    private void loadUpChunkMap() {
        for (String key : chunks.getKeys(false)) {
            String entry = chunks.getString(key);
            // Each value must contain exactly the two numbers written by saveDownChunks.
            chunkHeat.put(Long.parseLong(key), Pair.of(Long.valueOf(entry.split("#")[0]), Long.valueOf(entry.split("#")[1])));
        }
    }

    private final class CooldownThread implements Runnable {
        private final ChunkManager chunkManager;

        private CooldownThread(ChunkManager chunkManager) {
            this.chunkManager = chunkManager;
        }

        @Override
        public void run() {
            // Changes are only scheduled here, never made during iteration, which keeps the map
            // from being modified while forEach walks it.
            chunkManager.chunkHeat.forEach((id, pair) -> {
                // An entry past its expiry is dropped whatever heat it still has.
                if (System.currentTimeMillis() >= pair.getValue()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        chunkManager.chunkHeat.remove(id);
                    });
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        chunkManager.coolChunk(id, coolingPerSecond);
                    });
                }
            });
        }
    }

}
