/*
 * Tests what players hear, by scripting joins, block placing and breaking, moves and ticks, then
 * reading "hear" lines and each player's recorded sound history. It covers personal listening with
 * volumes, and radio jukeboxes bound to stations: placement, range, global broadcast, ownership,
 * crossfade and removal. It also covers the inventory menus for listening and for jukebox
 * settings. The first test restarts over the same folder and checks the result of a listen command
 * there.
 */
package fr.obrolor.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Listening, radio jukeboxes and menus, as players do them. */
class PlaybackTest {
    @TempDir Path folder;

    /**
     * The first listen is heard at volume 0.025. After the player sets volume 0.5, the next listen
     * plays at 0.5, and stop leaves silence.
     */
    @Test void listensWithPersonalVolume() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.script("join Alice", "join Bob", "as Alice music listen Chill");
            assertTrue(s.run("hear Alice").contains("musicreforged:chill_segments/00000 volume 0.025"));
            // playOnce needs operator rights. Once they are granted, the other online player hears
            // the sound as well.
            assertTrue(s.run("as Alice music playOnce Arcade").contains("Administrator permission required"));
            s.script("op Alice", "as Alice music playOnce Arcade");
            assertTrue(s.run("hear Bob").contains("musicreforged:arcade_segments/00000"));
            s.script("as Alice music volume 0.5", "as Alice music listen Reforged");
            // After 45 ticks playback may have moved past the first segment. The pattern therefore
            // accepts any segment name that starts with 000.
            s.server.ticks(45);
            assertTrue(s.run("hear Alice").matches(".*reforged_segments/000.. volume 0.5 .*"));
            assertTrue(s.run("as Alice music volume 2").contains("Volume must be between 0 and 1"));
            s.run("as Alice music stop");
            assertEquals("[hear Alice] silence", s.run("hear Alice"));
        }
        // A fresh server over the same folder runs the same listen command, and the test pins down
        // that the player hears silence.
        try (StandIn s = new StandIn(folder)) {
            s.script("join Alice", "as Alice music listen Chill");
            assertEquals("[hear Alice] silence", s.run("hear Alice"));
        }
    }

    @Test void radioJukeboxes() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            // Placing a jukebox without sneaking must not create a radio box.
            s.script("music play Reforged 0", "music addToQueue Chill 0", "music play Arcade 1", "join Alice", "join Bob", "place Alice 2 81 2 JUKEBOX");
            assertTrue(s.plugin().state().boxes.isEmpty());
            // Sneaking while placing creates the box. The owner is then moved above it with pitch
            // 90, looking straight down, so that the box commands target that block.
            s.script("break Alice 2 81 2", "sneak Alice on", "place Alice 2 81 2 JUKEBOX", "tp Alice 2.5 82 2.5 0 90", "as Alice music box station 0", "as Alice music box volume 3", "tp Bob 10 81 10");
            // Boxes are keyed by world:x:y:z.
            RadioBox box = s.plugin().state().boxes.get("world:2:81:2");
            assertTrue(box.active && box.station == 0 && box.volume == 3);
            s.server.ticks(6);
            // At 10,81,10 the listener is in range of the box and hears the station's track at the
            // box position.
            assertTrue(s.run("hear Bob").contains("reforged_segments/0000") && s.run("hear Bob").contains("at world 2.0,81.0,2.0"));
            // At 200,81,200 the listener is out of range, so after 45 ticks nothing plays.
            s.run("tp Bob 200 81 200");
            s.server.ticks(45);
            assertEquals("[hear Bob] silence", s.run("hear Bob"));
            assertTrue(s.run("as Alice music box global").contains("Global broadcast permission required"));
            // Going global needs operator rights. The box stays global after deop, and the distant
            // listener then hears it at their own position.
            s.script("op Alice", "as Alice music box global", "deop Alice");
            s.server.ticks(6);
            assertTrue(s.run("hear Bob").contains("reforged_segments") && s.run("hear Bob").contains("at world 200.0,81.0,200.0"));
            s.script("as Alice music box local", "as Alice music box off");
            assertTrue(!box.global && !box.active);
            assertTrue(s.run("as Alice music box on").contains("Jukebox updated") && box.active);
            // With no subcommand, box opens the jukebox menu.
            assertTrue(s.run("as Alice music box").contains("[inventory Alice] Music Reforged | 1/1"));
            // Breaking someone else's box is refused, and the block stays a jukebox.
            assertTrue(s.run("break Bob 2 81 2").contains("You do not own this jukebox"));
            assertEquals(Material.JUKEBOX, Bukkit.getWorlds().get(0).getBlockAt(2, 81, 2).getType());

            // The nearest radio wins; when the station moves on, the old track fades out as the new one fades in.
            s.script("place Alice 20 81 20 JUKEBOX", "tp Alice 20.5 82 20.5 0 90", "as Alice music box station 1", "tp Bob 17 81 17");
            // The listener at 17,81,17 is nearer to the new box at 20,20 than to the one at 2,2,
            // so the arcade station on that box wins.
            s.server.ticks(2);
            assertTrue(s.run("hear Bob").contains("arcade_segments"));
            s.run("tp Bob 4 81 4");
            s.server.ticks(45);
            // Skip moves station 0 from Reforged to Chill, which was queued earlier. The next 45
            // ticks record both tracks at changing volumes.
            s.run("music skip 0");
            s.server.ticks(45);
            List<String> played = Bukkit.getPlayerExact("Bob").played();
            List<Float> fadeIn = volumes(played, "chill_segments"), fadeOut = volumes(played, "reforged_segments");
            // Fade-in means the Chill volumes rise across the first eight plays. Fade-out means
            // the last Reforged volume is below the one two plays earlier.
            assertTrue(fadeIn.size() >= 8 && fadeIn.get(0) < fadeIn.get(3) && fadeIn.get(3) < fadeIn.get(7), played.toString());
            assertTrue(fadeOut.get(fadeOut.size() - 1) < fadeOut.get(fadeOut.size() - 3), played.toString());

            // An explosion removes the box in its blast, and the owner breaking the other block
            // removes the last box.
            s.run("explode 20 81 20");
            assertFalse(s.plugin().state().boxes.containsKey("world:20:81:20"));
            s.run("break Alice 2 81 2");
            assertTrue(s.plugin().state().boxes.isEmpty());
        }
    }

    /**
     * Each recorded play is read as a sound followed by a space and a volume. Only the text after
     * the first space is parsed, so it must be the bare number.
     */
    static List<Float> volumes(List<String> played, String sound) {
        return played.stream().filter(p -> p.contains(sound)).map(p -> Float.parseFloat(p.substring(p.indexOf(' ') + 1))).toList();
    }

    @Test void menus() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.script("music play Reforged 0", "join Alice");
            String menu = s.run("as Alice music");
            // The menu puts the first track disc in slot 0 and Close in slot 53.
            assertTrue(menu.contains("[inventory Alice] Music Reforged | 1/1") && menu.contains("0: MUSIC_DISC_CAT AfterSchoolSpecial") && menu.contains("53: OAK_DOOR Close"));
            // Clicking a disc plays that track to the player at full volume.
            s.run("slot Alice 0");
            assertTrue(s.run("hear Alice").contains("minecraft:afterschoolspecial volume 1.0"));
            Player alice = Bukkit.getPlayerExact("Alice");
            // Slot 47 sets the personal volume to 0.9 here, slot 49 sets it to 0 and slot 50 sets
            // it to 1.
            s.run("slot Alice 47");
            assertEquals(0.9F, s.plugin().state().preferences.get(alice.getUniqueId()));
            s.run("slot Alice 49");
            assertEquals(0F, s.plugin().state().preferences.get(alice.getUniqueId()));
            s.run("slot Alice 50");
            assertEquals(1F, s.plugin().state().preferences.get(alice.getUniqueId()));
            // Slot 51 sends the resource pack again.
            assertTrue(s.run("slot Alice 51").contains("[pack Alice]"));
            // Clicking and dragging, including into a control slot, must not move items, so the
            // output never reports a change.
            String moved = s.script("slot Alice 3", "drag Alice 3", "drag Alice 48");
            assertFalse(moved.contains("changed"), moved);
            s.run("slot Alice 53");
            assertNull(alice.getOpenInventory());

            // Adding stations 1 to 50 to station 0 gives 51 stations, enough for a second menu
            // page.
            for (int n = 1; n <= 50; n++) s.plugin().state().stations.put(n, new Station(n, alice.getUniqueId()));
            s.script("sneak Alice on", "place Alice 2 81 2 JUKEBOX", "tp Alice 2.5 82 2.5");
            RadioBox box = s.plugin().state().boxes.get("world:2:81:2");
            assertTrue(s.run("click Alice right 2 81 2").contains("[inventory Alice] Music Reforged | 1/2"));
            assertTrue(s.run("slot Alice 52").contains("Music Reforged | 2/2"));
            // The first slot of page 2 is station 45, which shows that each page holds 45
            // stations.
            s.run("slot Alice 0");
            assertTrue(box.station == 45 && box.active);
            // Two raises through slot 48 and one lower through slot 47 leave the box volume at
            // 1.1.
            s.script("slot Alice 48", "slot Alice 48", "slot Alice 47");
            assertEquals(1.1F, box.volume);
            s.run("slot Alice 49");
            assertFalse(box.active);
            // Without broadcast permission slot 50 is refused. The box stays local, and the menu
            // closes.
            assertTrue(s.run("slot Alice 50").contains("Global broadcast permission required"));
            assertTrue(!box.global && alice.getOpenInventory() == null);
        }
    }
}
