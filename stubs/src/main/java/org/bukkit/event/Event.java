// Stand-in for the Bukkit API: the stand-in server fires every event on its main thread.
package org.bukkit.event;

public abstract class Event {
    public boolean isAsynchronous() {
        return false;
    }
}
