/*
 * Plugin entry point that keeps a static instance from onLoad, builds its two managers on enable
 * and persists chunk heat on disable.
 */
package com.gallavan.chunkheat;

import org.bukkit.plugin.java.JavaPlugin;

public class ChunkHeatCore extends JavaPlugin {

    // References
    private static ChunkHeatCore instance;

    private FileManager fileManager;
    private ChunkManager chunkManager;

    public void onLoad() {
        instance = this;
    }

    public void onEnable() {


        fileManager = new FileManager(this);

        // Must come after the FileManager, because the ChunkManager constructor reads its config
        // and chunk config.
        this.chunkManager = new ChunkManager(this);

    }

    public void onDisable() {
        // Copies heat into the chunk config first, so the save below writes current values.
        chunkManager.saveDownChunks();
        fileManager.save();
    }

    protected static ChunkHeatCore getInstance() {
        return instance;
    }

    protected FileManager getFileManager() {
        return fileManager;
    }

    protected ChunkManager getChunkManager() {
        return chunkManager;
    }

}
