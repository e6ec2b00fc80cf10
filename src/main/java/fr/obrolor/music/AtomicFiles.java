package fr.obrolor.music;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file through a temporary file beside it, so a crash never leaves a half-written file.
 */
final class AtomicFiles {
    private AtomicFiles(){}

    static void write(Path file, String text) throws IOException {
        // Made absolute so getParent() is not null for a bare file name.
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // Created in the target's own directory so the move stays within one file system.
        Path temp = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
        try { Files.writeString(temp, text, StandardCharsets.UTF_8); move(temp, file); }
        finally { Files.deleteIfExists(temp); }
    }

    /** An atomic replace where the file system allows it, a plain replace otherwise. */
    static void move(Path from, Path to) throws IOException {
        try { Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch(AtomicMoveNotSupportedException e) { Files.move(from, to, StandardCopyOption.REPLACE_EXISTING); }
    }
}
