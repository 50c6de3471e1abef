package com.gallavan.chunkheat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** Drives the plug-in through the stand-in server; chunk (n, 0) has key n. */
class ChunkHeatTest {
    /** Lines that each written config.yml starts with. */
    private static final String BASE = "Worlds: [world]\nMobHeat: {ZOMBIE: {SpawnHeat: 5, DeathHeat: 7}}\n";

    /**
     * JUnit gives each test a new folder; subfolders such as fresh or extra give further servers
     * their own data folders.
     */
    @TempDir
    Path dir;

    static Path config(Path dir) {
        return dir.resolve("plugins/ChunkHeat/config.yml");
    }

    static Path chunks(Path dir) {
        return dir.resolve("plugins/ChunkHeat/chunks.yml");
    }

    /** Writes BASE and the lines as config.yml when lines are given, then starts the server in the folder. */
    static ConsoleServer start(Path dir, String... configLines) throws Exception {
        // Without lines no config.yml is written, so the plug-in keeps the file already there or
        // copies its bundled one.
        if (configLines.length > 0) {
            Files.createDirectories(config(dir).getParent());
            // BASE ends in a newline, so start(dir, "Formular: '1'") writes three YAML lines.
            Files.writeString(config(dir), BASE + String.join("\n", configLines));
        }
        return new ConsoleServer(dir.toFile());
    }

    static String run(ConsoleServer server, String... commands) {
        List<String> output = new ArrayList<>();
        for (String command : commands) {
            output.add(server.run(command));
        }
        return String.join("\n", output);
    }

    /** The heat saved in chunks.yml under the chunk key, or null. */
    static Long savedHeat(Path dir, long chunkKey) {
        String entry = YamlConfiguration.loadConfiguration(chunks(dir).toFile()).getString(String.valueOf(chunkKey));
        // A stored entry may carry more after a '#'; only the number before it is the heat, and a
        // plain number passes through whole.
        return entry == null ? null : Long.valueOf(entry.split("#")[0]);
    }

    @Test
    void firstStartCopiesTheConfigAndAppendsMissingWorlds() throws Exception {
        Path fresh = dir.resolve("fresh");
        // With no config lines the plug-in is expected to copy its bundled config.yml byte for
        // byte.
        run(start(fresh), "stop");
        assertArrayEquals(getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes(),
                Files.readAllBytes(config(fresh)));
        assertEquals(fresh.resolve("plugins/ChunkHeat").toFile(), ChunkHeatCore.getInstance().getDataFolder());

        String old = "MobHeat: {}\nFormular: '1'\n";
        Files.createDirectories(config(dir).getParent());
        Files.writeString(config(dir), old);
        ConsoleServer server = start(dir);
        String text = Files.readString(config(dir));
        // An old config without Worlds is kept verbatim, with a block enabling world and nether
        // appended.
        assertTrue(text.startsWith(old) && text.endsWith("\n#Enabled worlds\nWorlds: \n    - world\n    - nether"), text);
        run(server, "spawn world ZOMBIE 0 0", "stop");
        assertEquals(20, savedHeat(dir, 0));
    }

    @Test
    void spawnsAndDeathsHeatListedWorldsUpToTheMaximum() throws Exception {
        run(start(dir, "Formular: '1'", "ChunkMaxHeat: 150"), "spawn world ZOMBIE 0 0", "kill world ZOMBIE 0 0",
                "kill world ZOMBIE 16 0", "kill world ZOMBIE 16 0", "spawn nether ZOMBIE 32 0", "kill nether ZOMBIE 32 0",
                "spawn world PLAYER 48 0", "kill world PLAYER 48 0", "spawn world ARROW 64 0", "stop");
        // Chunk 0 gets spawn 20 plus death 100, which is 120; chunk 1 gets two deaths of 100,
        // capped at ChunkMaxHeat 150.
        assertEquals(120, savedHeat(dir, 0));
        assertEquals(150, savedHeat(dir, 1));
        // Keys 2 to 4 stay unset: nether is not in Worlds, players add no heat and an arrow is not
        // living.
        for (long key = 2; key <= 4; key++) {
            assertNull(savedHeat(dir, key));
        }

        Path extra = dir.resolve("extra");
        run(start(extra, "Formular: '1'", "UseExtraMobHeat: true"), "spawn world ZOMBIE 0 0", "kill world ZOMBIE 0 0",
                "spawn world SKELETON 16 0", "kill world SKELETON 16 0", "stop");
        // UseExtraMobHeat adds ZOMBIE's SpawnHeat 5 and DeathHeat 7 on top of 20 and 100, giving
        // 132; SKELETON, missing from MobHeat, gets 10 each way, giving 140.
        assertEquals(20 + 5 + 100 + 7, savedHeat(extra, 0));
        assertEquals(20 + 10 + 100 + 10, savedHeat(extra, 1));
    }

    @Test
    void theFormulaDecidesSpawnsInHeatedChunks() throws Exception {
        ConsoleServer server = start(dir, "Formular: '0'");
        // Formular '0' lets the first spawn into the cold chunk through; once the chunk holds
        // heat, later spawns of any type are cancelled.
        assertEquals("ZOMBIE spawned\nZOMBIE spawn cancelled\nSKELETON spawn cancelled",
                run(server, "spawn world ZOMBIE 0 0", "spawn world ZOMBIE 0 0", "spawn world SKELETON 0 0"));
        run(server, "stop");
        // Cancelled spawns add nothing, so the single allowed spawn leaves 20.
        assertEquals(20, savedHeat(dir, 0));

        assertEquals("ZOMBIE spawned\nZOMBIE spawned",
                run(start(dir.resolve("always"), "Formular: '1'"), "spawn world ZOMBIE 0 0", "spawn world ZOMBIE 0 0"));
    }

    @Test
    void chunksCoolEachSecondAndAreDroppedAtZeroOrExpiry() throws Exception {
        run(start(dir, "Formular: '1'", "ChunkCoolingPerSecond: 15"), "spawn world ZOMBIE 0 0", "kill world ZOMBIE 16 0",
                "tick 41", "stop");
        assertNull(savedHeat(dir, 0));
        // 41 ticks are expected to give two cooling steps of 15: chunk 1 goes 100, 85, 70, while
        // chunk 0 goes 20, 5 and then to zero or below, so it is removed.
        assertEquals(100 - 2 * 15, savedHeat(dir, 1));

        Path expired = dir.resolve("expired");
        // CleanUpHours 0 is expected to drop the entry within 21 ticks.
        run(start(expired, "Formular: '1'", "CleanUpHours: 0"), "spawn world ZOMBIE 0 0", "tick 21", "stop");
        assertNull(savedHeat(expired, 0));
    }

    @Test
    void heatIsSavedOnStopAndLoadedOnStart() throws Exception {
        run(start(dir, "Formular: '0'"), "spawn world ZOMBIE 0 0", "stop");
        assertEquals(20, savedHeat(dir, 0));
        String saved = Files.readString(chunks(dir));

        // The second start writes no config, so Formular '0' stays; the first spawn is cancelled
        // only because the saved 20 was loaded.
        assertEquals("ZOMBIE spawn cancelled\nStopped", run(start(dir), "spawn world ZOMBIE 0 0", "stop"));
        // No ticks pass, so saving the loaded heat must give the same chunks.yml text.
        assertEquals(saved, Files.readString(chunks(dir)));
    }
}
