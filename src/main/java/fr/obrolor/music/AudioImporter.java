/*
 * Converts uploaded OGG or MP3 audio into a full track and quarter-second slices on one background
 * thread, then registers the result on the server thread. submit validates the request, records a
 * Job and queues process. process stages files in a per-job folder and calls FFmpeg through run to
 * decode to mono PCM. It then checks the duration, encodes the full track and every slice, and
 * reports progress on the Job. The final commit moves the files into the assets folder, creates
 * the track and rebuilds the pack, undoing its moves on failure, and the staging folder is removed
 * whatever the outcome.
 */
package fr.obrolor.music;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bukkit.Bukkit;

public final class AudioImporter implements AutoCloseable {
    /**
     * Progress record that the worker writes while other threads read it, hence the volatile
     * fields; status goes from queued to processing, then to done or failed.
     */
    public static final class Job {
        public final String id = UUID.randomUUID().toString(), name;
        public volatile String status = "queued", message = "Queued";
        public volatile int progress;
        Job(String name) { this.name = name; }
    }
    public final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final MusicReforged plugin;
    /**
     * One worker and a queue of four: one import runs, four wait, and a sixth submission while all
     * are busy is rejected.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(4), r -> { Thread t = new Thread(r, "MusicReforged-Import"); t.setDaemon(true); return t; });
    public AudioImporter(MusicReforged plugin) { this.plugin = plugin; }

    public Job submit(String name, String extension, byte[] input, Runnable authorizeCommit) {
        // Names are 1 to 80 letters, digits, spaces, underscores or hyphens.
        if (!name.matches("[A-Za-z0-9 _-]{1,80}")) throw new IllegalArgumentException("Invalid track name");
        if (!extension.equals("ogg") && !extension.equals("mp3")) throw new IllegalArgumentException("Choose an OGG or MP3 file");
        int max = plugin.getConfig().getInt("admin.max-upload-mb", 32);
        // The limit is in megabytes: the default 32 allows 33,554,432 bytes, and the long multiply
        // keeps large settings from overflowing int.
        if (input.length == 0 || input.length > max * 1024L * 1024L) throw new IllegalArgumentException("File is empty or too large");
        Job job = new Job(name);
        // The job is recorded before queueing, so its id exists when process starts; a rejected
        // job is removed again.
        jobs.put(job.id, job);
        try { worker.execute(() -> process(job, extension, input, authorizeCommit)); }
        catch (RejectedExecutionException e) { jobs.remove(job.id); throw new IllegalArgumentException("The import queue is full; wait for current imports to finish"); }
        // Finished jobs are purged so the list does not grow without end.
        if (jobs.size() > 100) jobs.entrySet().removeIf(e -> e.getValue() != job
                && (e.getValue().status.equals("done") || e.getValue().status.equals("failed")));
        return job;
    }

    private void process(Job job, String extension, byte[] input, Runnable authorize) {
        Path work = plugin.getDataFolder().toPath().resolve("import-staging").resolve(job.id);
        try {
            job.status = "processing"; job.message = "Reading and converting audio"; job.progress = 5;
            Files.createDirectories(work);
            Path source = work.resolve("source." + extension), wav = work.resolve("decoded.wav"),
                    ogg = work.resolve("song.ogg"), segments = work.resolve("segments");
            Files.write(source, input);
            Files.createDirectories(segments);
            String ffmpeg = plugin.getConfig().getString("admin.ffmpeg", "ffmpeg");
            // Maximum duration, clamped to 1..3600 seconds, default 600.
            int maximum = Math.max(1, Math.min(3600, plugin.getConfig().getInt("admin.max-duration-seconds", 600)));
            // Decodes to mono 16-bit PCM at 22050 Hz, limited to one second past the maximum, so
            // an over-long file still exceeds the limit and is rejected below instead of being
            // silently cut; only local files and pipes are allowed as protocols.
            run(work, ffmpeg, "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
                    "-protocol_whitelist", "file,pipe", "-f", extension, "-i", source.toAbsolutePath().toString(), "-t", String.valueOf(maximum + 1),
                    "-ac", "1", "-ar", "22050", "-c:a", "pcm_s16le", wav.toAbsolutePath().toString());
            AudioFormat format; byte[] pcm;
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(wav.toFile());
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                format = decoded.getFormat();
                byte[] buffer = new byte[8192]; int read;
                while ((read = decoded.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    // Mono 16-bit audio at 22050 Hz takes 44100 bytes per second, so reading stops
                    // once the data passes maximum + 1 seconds.
                    if (out.size() > (maximum + 1) * 44100L) throw new IOException("Audio is too long");
                }
                pcm = out.toByteArray();
            }
            // Bytes divided by bytes per second: 441000 bytes with 2-byte frames at 22050 frames
            // per second give 10 seconds.
            double seconds = pcm.length / (double)(format.getFrameSize() * format.getFrameRate());
            if (seconds < 0.05 || seconds > maximum) throw new IllegalArgumentException(
                    "Maximum duration: " + maximum + " seconds; the track was not truncated");
            run(work, ffmpeg, "-hide_banner", "-loglevel", "error", "-nostdin", "-y", "-i", wav.toAbsolutePath().toString(),
                    "-c:a", "libvorbis", "-q:a", "3", ogg.toAbsolutePath().toString());
            // Quarter-second slices.
            int count = (int) Math.ceil(seconds * 4);
            // Bytes in one second of audio, 44100 for the format decoded above; count is the slice
            // total, so 10.1 seconds gives ceil(40.4) = 41 slices.
            int frameBytes = (int)(format.getFrameSize() * format.getFrameRate());
            for (int i = 0; i < count; i++) {
                // Lets close stop a running import between slices, since shutdownNow interrupts
                // the worker.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // Bounds are rounded, then aligned down to whole frames: at 44100 bytes per
                // second, slice 1 starts at 11025, trimmed to 11024 for 2-byte frames; the last
                // slice ends at the end of the data.
                int start = (int) Math.round(i * 0.25 * frameBytes), end = Math.min(pcm.length, (int) Math.round((i + 1) * 0.25 * frameBytes));
                start -= start % format.getFrameSize(); end -= end % format.getFrameSize();
                // One temporary WAV path is overwritten for every slice.
                Path segment = work.resolve("segment.wav");
                try (AudioInputStream part = new AudioInputStream(new ByteArrayInputStream(pcm, start, end - start), format, (end - start) / format.getFrameSize())) {
                    AudioSystem.write(part, AudioFileFormat.Type.WAVE, segment.toFile());
                }
                // Slice files are zero-padded to five digits, from 00000.ogg upward.
                run(work, ffmpeg, "-hide_banner", "-loglevel", "error", "-nostdin", "-y", "-i", segment.toAbsolutePath().toString(),
                        "-c:a", "libvorbis", "-q:a", "3", segments.resolve(String.format(Locale.ROOT, "%05d.ogg", i)).toAbsolutePath().toString());
                // Slices fill progress from 15 to 80 percent: slice 20 of 40 gives 15 + 32 = 47.
                job.progress = 15 + (int)(65L * (i + 1) / count); job.message = "Preparing transitions: " + (i + 1) + "/" + count;
            }
            String sound = "import_" + job.id.replace("-", "");
            Track track = new Track(job.name, "musicreforged:" + sound, seconds, count);
            job.progress = 85; job.message = "Creating track and pack";
            // The commit runs on the server thread. authorize runs first and may throw to abort.
            // Failures come back wrapped in ExecutionException. A commit that has not started
            // within 30 seconds is cancelled; one that has started is waited for.
            Future<Object> commit = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
                authorize.run();
                if (plugin.tracks().containsKey(track.key())) throw new IllegalArgumentException("This track name is already in use");
                Path assets = plugin.getDataFolder().toPath().resolve("audio/musicreforged");
                Files.createDirectories(assets);
                Path destination = assets.resolve(sound + ".ogg");
                Path trackSegments = assets.resolve(sound + "_segments");
                // If a later step fails, the catch block deletes the moved files and the track's
                // text file, refreshes the tracks and rethrows.
                try {
                    Files.move(ogg, destination);
                    Files.move(segments, trackSegments);
                    plugin.library().create(track);
                    plugin.refreshTracks();
                    plugin.pack().build();
                    return null;
                } catch (Exception e) {
                    Files.deleteIfExists(plugin.getDataFolder().toPath().resolve("Music").resolve(track.id + ".txt"));
                    Files.deleteIfExists(destination); removeTree(trackSegments); plugin.refreshTracks();
                    throw e;
                }
            });
            // cancel(false) succeeds only if the commit has not started, and the timeout is then
            // reported; otherwise get() waits without limit for the running commit.
            try { commit.get(30, TimeUnit.SECONDS); } catch (TimeoutException e) { if (commit.cancel(false)) throw e; commit.get(); }
            job.status = "done"; job.progress = 100; job.message = "Track imported; pack generated. Send the new pack to players.";
        } catch (Exception e) {
            // Commit failures arrive wrapped in ExecutionException, and the cause carries the
            // useful message.
            Throwable real = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            job.status = "failed";
            // ProcessBuilder reports a missing executable as an IOException whose message contains
            // "Cannot run program".
            job.message = real instanceof IOException && real.getMessage() != null && real.getMessage().contains("Cannot run program")
                ? "FFmpeg was not found. Install it or set admin.ffmpeg in config.yml."
                : (real.getMessage() == null ? real.getClass().getSimpleName() : real.getMessage());
            plugin.getLogger().warning("Import " + job.name + " failed: " + job.message);
        } finally {
            // Runs on both success and failure; after a successful commit the moved files are no
            // longer under work.
            try { removeTree(work); } catch (IOException e) { plugin.getLogger().warning("Could not clean up import: " + work); }
        }
    }

    /**
     * Runs one external command with its output merged into ffmpeg.log in the staging folder and
     * waits up to 60 seconds; a nonzero exit becomes an IOException carrying the first 800
     * characters of the log on one line.
     */
    private static void run(Path work, String command, String... arguments) throws Exception {
        List<String> process = new ArrayList<>(); process.add(command); process.addAll(Arrays.asList(arguments));
        Path log = work.resolve("ffmpeg.log");
        Process child = new ProcessBuilder(process).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The finally block kills the process if it is still alive after a timeout or an
        // interrupted wait.
        try {
            if (!child.waitFor(60, TimeUnit.SECONDS)) throw new IOException("Audio conversion timed out");
            if (child.exitValue() != 0) {
                String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
                throw new IOException("Invalid audio file: " + output.substring(0, Math.min(800, output.length())).replace('\n', ' '));
            }
        } finally { if (child.isAlive()) child.destroyForcibly(); }
    }

    private static void removeTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        List<Path> paths = new ArrayList<>();
        // Reverse path order puts children before their parents, so each folder is empty when it
        // is deleted; the walk is closed before any deletion.
        try (Stream<Path> walk = Files.walk(root)) { walk.sorted(Comparator.reverseOrder()).forEach(paths::add); }
        for (Path path : paths) Files.deleteIfExists(path);
    }

    /**
     * Interrupts a running import and drops queued ones without running them.
     */
    @Override public void close() { worker.shutdownNow(); }
}
