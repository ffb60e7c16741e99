/*
 * Uses per-scope marker files to block a new wish reservation while an earlier summon in the same
 * scope is unresolved. mark creates scopes/<scope>/<summon>_<session>.pending, and orderlyStop
 * creates runs/<session>.closed. check walks a scope's markers and deletes each one whose summon
 * log is closed, or was returned by a run that stopped in order, and throws otherwise. indexLegacy
 * makes markers for older logs that start with a binding record, and reportInterrupted only warns.
 */
package de.sylaria.dmzbetterballs.custom;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WishScope {
    /**
     * Session id given to markers built from legacy logs.
     */
    private static final UUID unknownRun = new UUID(0L, 0L);
    /**
     * Captures player, profile, summon, provider and ballSet as groups 1 to 5. The catalog hash
     * must match but is not captured.
     */
    private static final Pattern oldBinding = Pattern.compile(
            "^RESERVED WishMenuBinding\\[player=([0-9a-f-]{36}), "
                    + "profile=(vanilla|[0-9a-f-]{36}), summon=([0-9a-f-]{36}), "
                    + "provider=([a-z0-9_:./-]+), ballSet=([a-z0-9_:./-]+), catalog=[0-9a-f]{64}\\]");

    static void indexLegacy(Path root) throws IOException {
        if (Files.notExists(root)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root, "*.log")) {
            for (Path file : files) {
                String first = legacyBinding(file);
                if (first == null) continue;
                Matcher match = oldBinding.matcher(first);
                // The log's file name must equal the summon captured in the record, and only logs
                // that still need review get a marker.
                if (!match.find() || !file.getFileName().toString().equals(match.group(3) + ".log")
                        || !WishReview.needsReview(file)) continue;
                String scope = WishMenuBinding.scope(UUID.fromString(match.group(1)), match.group(2),
                        match.group(4), match.group(5));
                // An existing marker for the same summon and session is taken as already indexed,
                // so running the index again does no harm.
                try {
                    mark(root, scope, unknownRun, UUID.fromString(match.group(3)));
                } catch (FileAlreadyExistsException ignored) {
                    // The marker is already present.
                }
            }
        }
    }

    /**
     * Reads one byte per char with ISO_8859_1. It returns null unless the file begins with the
     * header and reaches a ']' before a newline or end of file. Otherwise it returns the text up
     * to and including that first ']'.
     */
    private static String legacyBinding(Path path) throws IOException {
        String header = "RESERVED WishMenuBinding[";
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1)) {
            for (int i = 0; i < header.length(); i++) if (reader.read() != header.charAt(i)) return null;
            StringBuilder line = new StringBuilder(header);
            for (int next;;) {
                if ((next = reader.read()) == -1 || next == '\n') return null;
                line.append((char) next);
                if (next == ']') return line.toString();
            }
        }
    }

    static void check(Path root, String scope, UUID session) throws IOException {
        check(root, scope, session, null);
    }

    static void check(Path root, String scope, UUID session, UUID approvedSummon) throws IOException {
        Path markers = root.resolve("scopes").resolve(scope);
        if (Files.notExists(markers)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(markers, "*.pending")) {
            for (Path marker : stream) {
                String name = marker.getFileName().toString();
                // A valid name is 36-char summon UUID, '_', 36-char session UUID and ".pending":
                // 36 + 1 + 36 + 8 = 81 chars.
                if (name.length() != 81 || name.charAt(36) != '_')
                    throw new IOException("Malformed wish scope marker");
                UUID summon = UUID.fromString(name.substring(0, 36));
                // The caller's verified continuation keeps its marker and does not block.
                if (summon.equals(approvedSummon)) continue;
                UUID previous = UUID.fromString(name.substring(37, 73));
                Path log = root.resolve(summon + ".log");
                String last = WishReview.lastRecord(log);
                boolean reviewed = WishReview.isClosed(last);
                boolean returned = last.equals("HANDLER_RETURNED");
                // A summon whose handler returned in this same session keeps its marker and does
                // not block.
                if (!reviewed && returned && session.equals(previous)) continue;
                boolean orderly = Files.isRegularFile(root.resolve("runs").resolve(previous + ".closed"));
                // Otherwise the summon must be reviewed, or have returned in a run that stopped in
                // order, before its marker is cleared.
                if (!reviewed && (!returned || !orderly))
                    throw new IOException("Review earlier wish summon " + summon);
                Files.delete(marker);
            }
        }
    }

    /**
     * Warns about every marker in every scope that still needs manual checking. It never throws
     * for malformed names and never deletes anything.
     */
    static void reportInterrupted(Path root, Consumer<String> warn) throws IOException {
        Path scopes = root.resolve("scopes");
        if (Files.notExists(scopes)) return;
        try (DirectoryStream<Path> directories = Files.newDirectoryStream(scopes)) {
            for (Path directory : directories) {
                if (!Files.isDirectory(directory)) continue;
                try (DirectoryStream<Path> markers = Files.newDirectoryStream(directory, "*.pending")) {
                    for (Path marker : markers) {
                        String name = marker.getFileName().toString();
                        if (name.length() != 81 || name.charAt(36) != '_') {
                            warn.accept("Malformed pending wish marker: " + marker);
                            continue;
                        }
                        UUID summon = UUID.fromString(name.substring(0, 36));
                        UUID previous = UUID.fromString(name.substring(37, 73));
                        Path log = root.resolve(summon + ".log");
                        // && binds tighter than ||, so a warning is given for a missing log, or
                        // for a log needing review whose last record is not HANDLER_RETURNED or
                        // whose run lacks a closed file.
                        if (!Files.isRegularFile(log) || WishReview.needsReview(log) && (!WishReview
                                .lastRecord(log).equals("HANDLER_RETURNED")
                                || !Files.isRegularFile(root.resolve("runs").resolve(previous + ".closed")))) {
                            warn.accept("Wish payout and cooldown require manual verification: "
                                    + "/bdb incidents inspect " + summon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Files.createFile throws FileAlreadyExistsException when the same summon is already marked
     * for this session.
     */
    static void mark(Path root, String scope, UUID session, UUID summon) throws IOException {
        Path markers = Files.createDirectories(root.resolve("scopes").resolve(scope));
        Files.createFile(markers.resolve(summon + "_" + session + ".pending"));
    }

    static void orderlyStop(Path root, UUID session) throws IOException {
        Files.createFile(Files.createDirectories(root.resolve("runs")).resolve(session + ".closed"));
    }
}
