// Stand-in host's example: does the part of the host that Paper would do, with the stand-in's
// public calls only. What it prints is computed by the plug-in it loads.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.createWorld("world");
        File dataFolder = Files.createTempDirectory("combatplugin").toFile();
        server.loadPlugin(dataFolder);
        System.out.println("Plug-in enabled, data folder " + dataFolder);

        Player alice = new Player("Alice");
        Player bob = new Player("Bob");
        server.join(alice);
        server.join(bob);

        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(alice, bob);
        server.getPluginManager().callEvent(hit);
        System.out.println("Alice hits Bob: " + (hit.isCancelled() ? "cancelled" : "hit"));
        System.out.println("Bob types /spawn: " + (server.dispatchCommand(bob, "/spawn") ? "passed" : "cancelled"));
        System.out.println("Bob types /msg Alice hi: " + (server.dispatchCommand(bob, "/msg Alice hi") ? "passed" : "cancelled"));
        ProjectileLaunchEvent pearl = new ProjectileLaunchEvent(new Projectile(EntityType.ENDER_PEARL, bob));
        server.getPluginManager().callEvent(pearl);
        System.out.println("Bob throws an ender pearl: " + (pearl.isCancelled() ? "cancelled" : "thrown"));

        server.tick(40);
        server.stop();
        System.out.println("Stopped; ender chest cache saved: " + new File(dataFolder, "offline-enderchest-cache.yml").exists());
        for (Player player : List.of(alice, bob)) {
            System.out.println(player.getName() + " was sent: " + player.getReceivedMessages());
        }
    }
}
