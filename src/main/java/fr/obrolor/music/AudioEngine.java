/*
 * Decides each tick what every online player should hear and plays it through the sound bridge.
 * tick advances a shared clock, lets ambiences and stations advance, then calls update for each
 * online player. update asks selected for the wanted sound (a one-shot first, then an ambience,
 * then the nearest playing radio) and compares it with the player's mix. A changed choice moves
 * the current channel to outgoing, where render fades it out while the new one fades in, so a
 * player has at most two channels. Segmented tracks are replayed as short slices every five ticks,
 * so each slice can carry its own gain.
 */
package fr.obrolor.music;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Mixes music, ambiences and one-shot tracks; picks a current channel and an outgoing one. */
public final class AudioEngine {
    private final MusicReforged plugin;
    public final SoundBridge bridge = new SoundBridge();
    private final Random random = new Random();
    /**
     * Per-player mix, keyed by UUID; an entry exists only while a channel is current or fading
     * out, and update removes it otherwise.
     */
    private final Map<UUID, Mix> mixes = new HashMap<>();
    /**
     * One-shot track per player, which wins over ambiences and radios until its end tick passes.
     */
    private final Map<UUID, OneShot> once = new HashMap<>();
    /**
     * Tick counter advanced once per tick; every start, fade and end time in this class is
     * measured against it.
     */
    private long clock;

    public AudioEngine(MusicReforged plugin) { this.plugin = plugin; }

    public void tick() {
        clock++;
        plugin.ambiences().tick();
        for (Station s : plugin.state().stations.values()) s.tick(plugin.tracks(), random);
        for (Player p : Bukkit.getOnlinePlayers()) update(p);
    }

    private AmbientManager.Selection selected(Player player) {
        UUID id = player.getUniqueId();
        float personal = plugin.state().preferences.getOrDefault(id, 1f);
        // A preference of zero or below mutes the player: nothing is selected, so update fades out
        // whatever is playing.
        if (personal <= 0) return null;

        OneShot single = once.get(id);
        // An expired one-shot is removed here, and the search falls through to ambiences and
        // radios.
        if (single != null) { if (clock < single.until) 
            return new AmbientManager.Selection(single.track, "listen", -1, single.until, personal, player.getLocation(), false); once.remove(id); }

        AmbientManager.Selection ambient = plugin.ambiences().resolve(player, personal);
        if (ambient != null) return ambient;

        RadioBox best = null; Station station = null; Location source = null; double nearest = Double.MAX_VALUE;
        for (RadioBox box : plugin.state().boxes.values()) {
            if (!box.active || box.volume <= 0 || !box.world.equals(player.getWorld().getName())) continue;
            // A box holding a disc plays the ambience manager's disc station instead of its
            // configured one.
            Station candidate = box.disc == null ? plugin.state().stations.get(box.station) : plugin.ambiences().discStation(box);
            if (candidate == null || candidate.paused || candidate.current() == null) continue;
            Location spot = box.location();
            // The source must be in a loaded chunk and still be a jukebox.
            if (spot == null || !spot.getWorld().isChunkLoaded(box.x >> 4, box.z >> 4)
                    || spot.getBlock().getType() != Material.JUKEBOX) continue;
            // A global radio gets a very large distance, but one below the initial value of nearest.
            double distance = box.global ? Double.MAX_VALUE / 2 : player.getLocation().distanceSquared(spot);
            // Local radios count only within the station radius, compared in squared blocks:
            // radius 32 allows a squared distance up to 1024.
            if (box.global || distance <= (double) candidate.radius * candidate.radius) {
                // When several radios surround the player, two tracks never overlap: the nearest one
                // wins the mix.
                if (distance < nearest) { nearest = distance; best = box; station = candidate; source = spot; }
            }
        }
        if (best == null) return null;
        // Local radios are boosted by the radius divided by 16, never below 1: radius 48 gives box
        // volume × preference × 3, and radius 8 gives × 1. Global radios follow the player instead
        // of the jukebox.
        float volume = best.volume * personal * (best.global ? 1f : Math.max(1f, station.radius / 16f));
        return new AmbientManager.Selection(station.current(), best.key(), station.id, station.generation(),
                volume, best.global ? player.getLocation() : source, !best.global);
    }

    private int fadeTicks() {
        // Converts the configured seconds to ticks, clamped to 1..200: the default 2.0 gives 40
        // ticks, 0 gives 1, and 15 gives 200.
        return Math.max(1, Math.min(200, (int) Math.round(plugin.getConfig().getDouble("transitions.seconds", 2.0) * 20)));
    }

    private void update(Player player) {
        UUID id = player.getUniqueId();
        AmbientManager.Selection desired = selected(player);
        Mix mix = mixes.get(id);
        if (mix == null && desired == null) return;
        if (mix == null) { mix = new Mix(); mixes.put(id, mix); }
        Channel current = mix.current;
        // Selections are compared by identity, so a change of volume or origin alone keeps the
        // same channel.
        boolean same = current != null && desired != null && current.selection.identity().equals(desired.identity());

        // With nothing current and nothing wanted, a fading outgoing channel is left to finish.
        if (!same && (current != null || desired != null)) {
            if (mix.outgoing != null) stopChannel(player, mix.outgoing); // Keeps at most two sounds playing.
            // The old current channel starts fading from this tick; render drops it once the fade
            // completes.
            mix.outgoing = current;
            if (current != null) {
                current.fadeOut = clock;
                // An unsegmented track cannot fade, so it is cut at once and not kept as outgoing.
                if (current.selection.track.segments == 0) { stopChannel(player, current); mix.outgoing = null; }
            }
            mix.current = null;
            if (desired != null) { Channel c = new Channel(); c.selection = desired; c.started = clock; c.nextSegment = clock; mix.current = c; }
        } else if (same) {
            // An unsegmented sound is played once with a fixed volume and position; clearing
            // playing makes render start it again with the new values.
            if (desired.track.segments == 0 && (current.selection.volume != desired.volume || current.selection.local != desired.local)) {
                stopChannel(player, current); current.playing = null;
            }
            current.selection = desired;
        }

        // render returns false once the outgoing channel has finished its fade or run out of
        // slices, which drops it.
        if (mix.outgoing != null && !render(player, mix.outgoing)) mix.outgoing = null;
        if (mix.current != null) render(player, mix.current);
        if (mix.current == null && mix.outgoing == null) mixes.remove(id);
    }

    private boolean render(Player player, Channel channel) {
        Track track = channel.selection.track;
        int fade = fadeTicks();
        // A fading channel is stopped once fade ticks have passed since fadeOut.
        if (channel.fadeOut >= 0 && clock - channel.fadeOut >= fade) { stopChannel(player, channel); return false; }
        // Tracks without segments are played in one piece, without a transition.
        if (track.segments == 0) {
            if (channel.playing == null) { bridge.play(player, channel.selection.local ? channel.selection.origin : player.getLocation(), track, channel.selection.volume); channel.playing = track; }
            return true;
        }

        if (channel.index >= track.segments) return channel.fadeOut < 0;  // Only the tail of the last slice is left.
        // Slices are spaced five ticks apart, a quarter second at 20 ticks per second.
        if (clock < channel.nextSegment) return true;
        // Fade-in: with fade 40, the first slice plays at 1/40 of full gain, and the gain reaches
        // 1 after 39 ticks.
        float gain = Math.min(1f, (clock - channel.started + 1f) / fade);
        // While the channel fades out, the gain also falls linearly to 0 over fade ticks, so the
        // two channels crossfade.
        if (channel.fadeOut >= 0) gain *= Math.max(0f, 1f - (float)(clock - channel.fadeOut) / fade);
        // Lowers the last slices so the track ends with a fade.
        gain *= Math.min(1f, (track.segments - channel.index) * 5f / fade);
        // With fade 40, the tail factor touches only the last eight slices: the final slice gets 5
        // / 40 = 0.125.
        Track segment = track.segment(channel.index++);
        // Stopping the previous slice first keeps the slices of one channel from overlapping.
        if (channel.playing != null) bridge.stop(player, channel.playing);
        bridge.play(player, channel.selection.local ? channel.selection.origin : player.getLocation(), segment, channel.selection.volume * gain);
        channel.playing = segment; channel.nextSegment = clock + 5;
        return true;
    }

    private void stopChannel(Player player, Channel channel) { if (channel.playing != null) bridge.stop(player, channel.playing); }

    public void once(Player player, Track track) {
        // Clears any mix and earlier one-shot first, so the new track starts without a crossfade;
        // update then runs at once instead of waiting for the next tick.
        stop(player);
        OneShot shot = new OneShot(); shot.track = track; shot.until = clock + track.ticks();
        once.put(player.getUniqueId(), shot); update(player);
    }

    public void stop(Player player) {
        Mix mix = mixes.remove(player.getUniqueId());
        if (mix != null) { if (mix.current != null) stopChannel(player, mix.current); if (mix.outgoing != null) stopChannel(player, mix.outgoing); }
        once.remove(player.getUniqueId());
    }

    /**
     * The maps are cleared afterwards as well, which also drops entries of players no longer
     * online.
     */
    public void stopAll() { for (Player p : Bukkit.getOnlinePlayers()) stop(p); mixes.clear(); once.clear(); }
    public int listeners() { return mixes.size(); }

    static final class OneShot { Track track; long until; }
    static final class Channel {
        /**
         * fadeOut stays -1 until the channel starts fading; index is the next slice to play, and
         * playing is the sound to stop before the next one.
         */
        AmbientManager.Selection selection; long started, nextSegment; long fadeOut = -1; int index; Track playing;
    }
    static final class Mix { Channel current; Channel outgoing; }
}
