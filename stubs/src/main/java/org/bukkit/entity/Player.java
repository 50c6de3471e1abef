// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Player extends LivingEntity {
    public Player(Location location) {
        super(EntityType.PLAYER, location);
    }
}
