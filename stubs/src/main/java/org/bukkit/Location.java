// Stand-in for the Bukkit API: a block column in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final int blockX;
    private final int blockZ;

    public Location(World world, int blockX, int blockZ) {
        this.world = world;
        this.blockX = blockX;
        this.blockZ = blockZ;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockZ() {
        return blockZ;
    }
}
