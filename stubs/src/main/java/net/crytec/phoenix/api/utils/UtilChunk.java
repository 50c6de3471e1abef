// Stand-in for the Phoenix chunk utility, which no registry here serves.
package net.crytec.phoenix.api.utils;

import org.bukkit.Location;

public final class UtilChunk {
    private UtilChunk() {
    }

    /** The chunk of the location, x in the low 32 bits and z in the high 32 bits. */
    public static long getChunkKey(Location location) {
        long x = location.getBlockX() >> 4;
        long z = location.getBlockZ() >> 4;
        return (x & 0xffffffffL) | ((z & 0xffffffffL) << 32);
    }
}
