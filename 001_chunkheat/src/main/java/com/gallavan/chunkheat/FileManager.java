/*
 * Prepares the plugin's files: on first run it creates the data folder and copies the bundled
 * config.yml and chunks.yml from the plugin jar. It then appends a default Worlds entry to
 * config.yml if that key is absent, and loads both files as YAML. Only the chunk config is written
 * back, through save; config.yml is read once at setup.
 */
package com.gallavan.chunkheat;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {
    private final ChunkHeatCore plugin;
    private final File configFile;
    private final File chunkFile;

    private FileConfiguration chunkConfig;
    private FileConfiguration config;

    protected FileManager(ChunkHeatCore plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        this.chunkFile = new File(plugin.getDataFolder(), "chunks.yml");
        setup();
    }

    private void setup() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!configFile.exists()) {
            plugin.saveResource(configFile.getName(), false);
        }
        if (!chunkFile.exists()) {
            plugin.saveResource(chunkFile.getName(), false);
        }
        // Runs before the load below, so an appended Worlds entry is already part of the loaded
        // config.
        this.updateConfigEntry(configFile, "Worlds", "\n    - world\n    - nether", "Enabled worlds");
        this.config = YamlConfiguration.loadConfiguration(configFile);
        this.chunkConfig = YamlConfiguration.loadConfiguration(chunkFile);
    }

    protected void save() {
        try {
            chunkConfig.save(chunkFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean updateConfigEntry(File configFile, String key, String value, String... description) {
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // If the key already exists, the file is left untouched and false is returned. Otherwise a
        // blank line, one comment line per description entry and the key line are appended.
        if (config.contains(key)) return false;

        try {
            FileUtils.write(this.configFile, "\n", true);

            for (String infoLine : description) {
                FileUtils.write(this.configFile, "\n#" + infoLine, true);
            }
            FileUtils.write(this.configFile, "\n" + key + ": " + value, true);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, which still yields true.
        return true;
    }

    protected FileConfiguration getChunkConfig() {
        return chunkConfig;
    }

    protected FileConfiguration getConfig() {
        return config;
    }
}
