/*
 * Drives playlists, zones, triggers and discs through StandIn commands and server ticks. The tests
 * check both what a player hears and which source resolve() picks, always calling resolve()
 * through server.call. The first two tests end by opening a new StandIn on the same folder to show
 * that their data survives a restart. Expected sources use the event:, zone: and radio: prefixes
 * built by AmbientManager.
 */
package fr.obrolor.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Playlists and personal radio, zones, event triggers, custom discs. */
class AmbienceTest {
    @TempDir Path folder;

    /**
     * Six ticks let a newly chosen source start before the test reads what the player hears.
     */
    private static String heard(StandIn s, String player) throws Exception { s.server.ticks(6); return s.run("hear " + player); }

    @Test void playlistsAndRadio() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            // Evening is the first playlist, so it gets station 0.
            s.script("music playlist create Evening", "music playlist add Evening Chill", "join Alice", "join Bob");
            assertTrue(s.run("music playlist list").contains("Evening (#0) : 1 tracks"));
            // Playlist names clash ignoring case.
            assertTrue(s.run("music playlist create evening").contains("already in use"));
            assertTrue(s.run("as Bob music playlist add Evening Arcade").contains("You do not own this playlist"));
            assertTrue(s.run("as Bob music playlist create Mine").contains("Creation permission required"));
            s.run("as Alice music radio Evening");
            assertTrue(heard(s, "Alice").contains("musicreforged:chill_segments"));
            s.server.ticks(40);
            // After 40 ticks of play the radio goes off; 30 ticks later the fade still sounds, and
            // 15 more bring silence.
            s.run("as Alice music radio off");
            Player alice = Bukkit.getPlayerExact("Alice");
            int before = alice.played().size();
            s.server.ticks(30);
            // Switched off, the track goes on at a falling volume, then stops after transitions.seconds.
            List<Float> fading = PlaybackTest.volumes(alice.played().subList(before, alice.played().size()), "chill_segments");
            assertTrue(fading.size() >= 4 && fading.get(fading.size() - 1) < fading.get(0), fading.toString());
            assertTrue(s.run("hear Alice").contains("chill_segments"));
            s.server.ticks(15);
            assertEquals("[hear Alice] silence", s.run("hear Alice"));
            assertTrue(s.run("as Alice music radio Nowhere").contains("Unknown playlist: Nowhere"));
        }
        try (StandIn s = new StandIn(folder)) {
            // A new StandIn on the same folder still finds the playlist by id 0.
            assertEquals("Evening", s.plugin().ambiences().playlist("0").name);
        }
    }

    @Test void zonesTriggersAndDiscs() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.script("music playlist create Evening", "music playlist add Evening Chill", "music playlist create Fight", "music playlist add Fight Arcade",
                    "join Alice", "op Alice", "as Alice music zone wand", "click Alice left 0 80 0", "click Alice right 5 85 5");
            // The clicks above marked corners (0,80,0) and (5,85,5), which bound the zone.
            assertTrue(s.run("as Alice music zone create square Evening").contains("Music zone created."));
            // At 2 81 2 Alice is inside the zone, and at 50 81 50 she is outside it, so the zone's
            // music fades out within 45 ticks.
            s.run("tp Alice 2 81 2");
            assertTrue(heard(s, "Alice").contains("chill_segments"));
            s.run("tp Alice 50 81 50");
            s.server.ticks(45);
            assertEquals("[hear Alice] silence", s.run("hear Alice"));
            assertTrue(s.run("music zone list").contains("square : world, station 0"));

            s.script("music trigger set fight COMBAT * Fight 5 100", "music trigger set boss BOSS WITHER Evening 5 120", "music trigger set desert BIOME desert Evening 5 100",
                    "music trigger set hello JOIN world Fight 5 100", "music trigger set dead DEATH * Fight 5 100", "music trigger set back RESPAWN world Evening 5 100");
            // A zombie hit fires only COMBAT, so the rule fight at priority 100 plays Arcade.
            s.run("hit Alice ZOMBIE");
            assertTrue(heard(s, "Alice").contains("arcade_segments"));
            // A wither hit fires COMBAT and BOSS, and boss at 120 beats fight at 100, so Chill
            // plays.
            s.run("hit Alice WITHER");
            assertTrue(heard(s, "Alice").contains("chill_segments"));
            assertTrue(s.run("music trigger list").contains("boss : BOSS / WITHER -> station 0"));
            Player alice = Bukkit.getPlayerExact("Alice");
            s.script("music trigger remove fight", "music trigger remove boss");
            // Removed rules are skipped, and Alice stands in no zone and has no radio, so nothing
            // resolves.
            s.server.ticks(1);
            assertNull(s.server.call(() -> s.plugin().ambiences().resolve(alice, 1f)));
            // Entering the desert biome fires BIOME with DESERT, which the selector desert matches
            // ignoring case.
            s.script("biome 60 60 DESERT", "tp Alice 60 81 60");
            s.server.ticks(2);
            assertEquals("event:desert", s.server.call(() -> s.plugin().ambiences().resolve(alice, 1f).source));
            // Quitting clears her triggers, and joining fires JOIN with the world name world.
            s.script("quit Alice", "join Alice");
            assertEquals("event:hello", s.server.call(() -> s.plugin().ambiences().resolve(alice, 1f).source));
            // Death adds dead at the same priority as hello, so either source is accepted.
            s.script("die Alice");
            assertTrue(s.server.call(() -> s.plugin().ambiences().resolve(alice, 1f).source).matches("event:(hello|dead)"));
            // With hello and dead removed, back from the respawn is the only live rule.
            s.script("respawn Alice", "music trigger remove hello", "music trigger remove dead");
            assertEquals("event:back", s.server.call(() -> s.plugin().ambiences().resolve(alice, 1f).source));

            s.script("music disc create d1 Arcade", "music disc give d1 Alice", "sneak Alice on", "place Alice 30 81 30 JUKEBOX", "tp Alice 30.5 82 30.5 0 90");
            // Selects the slot where the given disc landed.
            s.run("hold Alice " + alice.getInventory().first(Material.MUSIC_DISC_13));
            assertTrue(s.run("click Alice right 30 81 30").contains("Disc inserted: Arcade"));
            RadioBox box = s.plugin().state().boxes.get("world:30:81:30");
            assertTrue("d1".equals(box.disc) && box.active && alice.getItemInHand() == null);
            // With back removed no trigger plays any more, so after 45 ticks the disc's Arcade is
            // heard.
            s.run("music trigger remove back");
            s.server.ticks(45);
            assertTrue(heard(s, "Alice").contains("arcade_segments"));
            // While a disc is inside, the box refuses a change of station.
            assertTrue(s.run("as Alice music box station 0").contains("Eject the disc"));
            assertTrue(s.run("as Alice music disc eject").contains("Disc ejected."));
            assertTrue(box.disc == null && !box.active && alice.getInventory().first(Material.MUSIC_DISC_13) >= 0);
            assertTrue(s.run("music disc list").contains("d1 : Arcade"));
            // Breaking the box with a full inventory drops the disc where the box stood.
            s.script("hold Alice " + alice.getInventory().first(Material.MUSIC_DISC_13), "click Alice right 30 81 30");
            // Fills every free slot with stone until addItem returns leftovers, so the disc cannot
            // go back into the inventory.
            s.server.call(() -> { while (alice.getInventory().addItem(new ItemStack(Material.STONE)).isEmpty()) { } return null; });
            assertTrue(s.run("break Alice 30 81 30").contains("[drop] MUSIC_DISC_13 d1 — Arcade at 30 81 30"));
        }
        try (StandIn s = new StandIn(folder)) {
            AmbientManager a = s.plugin().ambiences();
            // Looking up "fight" in lower case shows that playlist() matches names ignoring case.
            assertTrue(a.zones.containsKey("square") && a.rules.containsKey("desert") && a.discs.containsKey("d1") && a.playlist("fight").queue.contains("Arcade"));
            assertTrue(s.run("music zone remove square").contains("Zone removed.") && a.zones.isEmpty());
            assertTrue(s.run("music zone remove square").contains("Unknown zone"));
        }
    }

    /** The highest priority wins among triggers and zones, the radio only counts without them, and a trigger ends after its seconds. */
    @Test void priorityAndExpiry() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            // A gets station 0, B gets 1 and C gets 2, and C is left empty.
            s.script("music playlist create A", "music playlist add A Chill", "music playlist create B", "music playlist add B Arcade", "music playlist create C", "join Alice", "tp Alice 1 1 1");
            AmbientManager a = s.plugin().ambiences(); Player alice = Bukkit.getPlayerExact("Alice");
            s.server.call(() -> {
                a.radio(alice, "A");
                // Both zones cover the same box around Alice at 1 1 1, and high at 50 outranks low
                // at 10.
                a.zone("low", 0, AmbientManager.CONSOLE, "world", 0, 0, 0, 5, 5, 5, 10);
                a.zone("high", 1, AmbientManager.CONSOLE, "world", 0, 0, 0, 5, 5, 5, 50);
                // Each rule lasts 1 second. skeleton never matches a zombie hit.
                a.rule("quiet", "COMBAT", "*", 2, 1, 900);
                a.rule("short", "COMBAT", "zombie", 0, 1, 40);
                a.rule("skeleton", "COMBAT", "SKELETON", 0, 1, 800);
                return null;
            });
            s.server.ticks(1);
            assertEquals("zone:high", s.server.call(() -> a.resolve(alice, 1f).source));
            s.run("hit Alice ZOMBIE");
            // "quiet" has the highest priority but its playlist is empty; "short" is below the zone.
            assertEquals("zone:high", s.server.call(() -> a.resolve(alice, 1f).source));
            // With the zones gone, short is the best trigger that can play.
            s.server.call(() -> { a.zones.clear(); a.trigger(alice, "COMBAT", "ZOMBIE"); return null; });
            assertEquals("event:short", s.server.call(() -> a.resolve(alice, 1f).source));
            // One second is 20 ticks, so after 21 ticks short has ended and the radio on A,
            // station 0, is left.
            s.server.ticks(21);
            assertEquals("radio:0", s.server.call(() -> a.resolve(alice, 1f).source));
            // clear() drops the radio too, so nothing is left to play.
            s.server.call(() -> { a.clear(alice); return null; });
            assertNull(s.server.call(() -> a.resolve(alice, 1f)));
            assertTrue(s.run("music trigger set x STORM * A").contains("Event: COMBAT, BOSS, BIOME, JOIN, DEATH, RESPAWN"));
            assertTrue(s.run("music trigger set x JOIN * Nowhere").contains("Unknown playlist: Nowhere"));
            // The dot is outside the allowed name characters.
            assertThrows(IllegalArgumentException.class, () -> AmbientManager.key("bad.name"));
        }
    }
}
