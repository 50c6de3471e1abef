// Stand-in for the host, a Minecraft server: loads the plug-in named by plugin.yml and drives it from typed commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {
    private static final String USAGE = "Commands: spawn|kill <world> <TYPE> <x> <z>, tick <n>, stop";

    private final JavaPlugin plugin;

    /** Loads and enables the plug-in, with the data folder plugins/<name>/ under the given directory. */
    public ConsoleServer(File directory) throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Bukkit.start();
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getConstructor().newInstance();
        plugin.init(name, new File(directory, "plugins/" + name));
        plugin.onLoad();
        plugin.onEnable();
    }

    /** Runs one command line and gives what the console prints for it. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "spawn":
                    EntitySpawnEvent spawn = new EntitySpawnEvent(entity(words));
                    Bukkit.getPluginManager().callEvent(spawn);
                    // A real server spawns the entity only when the event is not cancelled; here
                    // no entity exists either way, only the event and the reply.
                    return words[2] + (spawn.isCancelled() ? " spawn cancelled" : " spawned");
                case "kill":
                    Entity entity = entity(words);
                    if (!(entity instanceof LivingEntity)) {
                        return words[2] + " is not a living type";
                    }
                    Bukkit.getPluginManager().callEvent(new EntityDeathEvent((LivingEntity) entity));
                    return words[2] + " died";
                case "tick":
                    Bukkit.getScheduler().tick(Integer.parseInt(words[1]));
                    return words[1] + " ticks passed";
                case "stop":
                    // Only onDisable runs; a real server also cancels the plug-in's tasks and
                    // unregisters its listeners, which here stay until the next Bukkit.start.
                    plugin.onDisable();
                    return "Stopped";
                default:
                    return "Unknown command " + words[0] + ". " + USAGE;
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return "Not understood: " + e.getMessage() + ". " + USAGE;
        }
    }

    /** A player, a living entity or a plain entity, after the type in spawn and kill. */
    private static Entity entity(String[] words) {
        EntityType type = EntityType.valueOf(words[2]);
        Location location = new Location(new World(words[1]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        if (type == EntityType.PLAYER) {
            return new Player(location);
        }
        return type.isAlive() ? new LivingEntity(type, location) : new Entity(type, location);
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        ConsoleServer server = new ConsoleServer(new File(System.getProperty("user.dir")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(server.run(line));
            }
        }
        System.out.println(server.run("stop"));
    }
}
