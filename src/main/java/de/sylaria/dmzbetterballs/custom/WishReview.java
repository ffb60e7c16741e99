/*
 * Registers an incidents command tree, for sources that pass the permission check, working on
 * journal logs stored as <summon UUID>.log under data/better-dragon-balls/transactions in the
 * world directory. open lists every journal whose last complete record does not close it, inspect
 * prints a journal's lines, and close confirm appends an ADMIN_REVIEWED record with the operator
 * and a reason and then prints the journal. Whether a journal is open depends only on its last
 * newline-terminated line, so a half-written tail keeps it open.
 */
package de.sylaria.dmzbetterballs.custom;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

/** Admin commands to list, inspect and close wish transaction journals. */
final class WishReview {
    static LiteralArgumentBuilder<CommandSourceStack> commands() {
        // close needs the literal confirm before the reason, and the greedy reason takes the rest
        // of the input, spaces included.
        return Commands.m_82127_("incidents")
                .requires(s -> s.m_6761_(Commands.f_165684_))
                .then(Commands.m_82127_("open").executes(c -> run(c.getSource(), null, null)))
                .then(Commands.m_82127_("inspect")
                        .then(Commands.m_82129_("summon", UuidArgument.m_113850_())
                                .executes(c -> run(c.getSource(),
                                        UuidArgument.m_113853_(c, "summon"), null))))
                .then(Commands.m_82127_("close")
                        .then(Commands.m_82129_("summon", UuidArgument.m_113850_())
                                .then(Commands.m_82127_("confirm")
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(c -> run(c.getSource(),
                                                        UuidArgument.m_113853_(c, "summon"),
                                                        StringArgumentType.getString(c, "reason")))))));
    }

    /**
     * A null summon means the open listing; a summon with a reason closes and then prints, and
     * without a reason it only prints. Returns 1 on success and 0 after sending the error message
     * to the source.
     */
    private static int run(CommandSourceStack source, UUID summon, String reason) {
        Path dir = source.m_81377_().m_129843_(LevelResource.f_78182_)
                .resolve("data/better-dragon-balls/transactions");
        try {
            if (summon == null) {
                int count = 0;
                // A missing directory lists nothing and reports a count of 0.
                if (Files.isDirectory(dir)) {
                    try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir, "*.log")) {
                        for (Path path : paths) {
                            if (needsReview(path)) {
                                source.m_288197_(() -> Component.m_237113_(
                                        path.getFileName().toString()), false);
                                count++;
                            }
                        }
                    }
                }
                // count changes inside the loop, so the lambda captures this final copy instead.
                int total = count;
                source.m_288197_(() -> Component.m_237113_(
                        "Transactions awaiting administrative review: " + total), false);
            } else {
                Path path = dir.resolve(summon + ".log");
                if (!Files.isRegularFile(path)) {
                    throw new IOException("Unknown transaction");
                }
                // Closing happens before printing, so the output already shows the new record.
                if (reason != null) {
                    close(path, source.m_81368_(), reason);
                }
                for (String line : records(path)) {
                    source.m_288197_(() -> Component.m_237113_(line), false);
                }
            }
            return 1;
        } catch (IOException | IllegalArgumentException ex) {
            source.m_81352_(Component.m_237113_("Wish journal: " + ex.getMessage()));
            return 0;
        }
    }

    static List<String> records(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).lines().toList();
    }

    static boolean needsReview(Path path) throws IOException {
        return !isClosed(lastRecord(path));
    }

    static boolean isClosed(String last) {
        // Closing records are the two commit markers, an ADMIN_REVIEWED line ending in END, or
        // ABORTED_BEFORE_REWARD followed by exactly 64 lowercase hex digits; the empty string
        // lastRecord returns for an unreadable tail counts as open.
        return last.equals("PLAYER_AND_COOLDOWN_COMMITTED")
                || last.equals("ULTRA_CLAIM_DELIVERED")
                || (last.startsWith("ADMIN_REVIEWED ") && last.endsWith(" END"))
                || (last.startsWith("ABORTED_BEFORE_REWARD ")
                && last.substring("ABORTED_BEFORE_REWARD ".length()).matches("[a-f0-9]{64}"));
    }

    /** Reads the last complete record from at most the final 4096 bytes of the file. */
    static String lastRecord(Path path) throws IOException {
        try (FileChannel file = FileChannel.open(path, StandardOpenOption.READ)) {
            long length = file.size();
            if (length == 0) {
                return "";
            }
            // At most 4096 bytes from the end are read; the loop repeats because a single read may
            // fill the buffer only partly.
            int amount = (int) Math.min(length, 4096);
            ByteBuffer bytes = ByteBuffer.allocate(amount);
            file.position(length - amount);
            while (bytes.hasRemaining() && file.read(bytes) > 0) {
            }
            // A short read or a final byte other than a newline means the last record is
            // incomplete, so it is treated as unreadable.
            if (bytes.hasRemaining() || bytes.array()[amount - 1] != '\n') {
                return "";
            }
            // Scans back from the byte before the final newline to the previous newline. For
            // A\nB\n the scan stops at index 1 and the record is the single byte B.
            int start = amount - 2;
            while (start >= 0 && bytes.array()[start] != '\n') {
                start--;
            }
            // The last record does not fit into the read buffer.
            if (start < 0 && length > amount) {
                return "";
            }
            // The string spans from after that newline up to, not including, the final newline,
            // and stripTrailing drops trailing whitespace such as a carriage return. When the
            // whole file fits and holds one line, start is -1 and the record begins at byte 0.
            return new String(bytes.array(), start + 1, amount - start - 2, StandardCharsets.UTF_8).stripTrailing();
        }
    }

    static void close(Path path, String operator, String reason) throws IOException {
        // The reason must be non-blank, at most 256 characters and free of control characters,
        // which keeps the record on one line.
        if (reason.isBlank() || reason.length() > 256
                || reason.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Expected a single-line reason (1–256 characters)");
        }
        // A journal whose last record already closes it is refused.
        if (!needsReview(path)) {
            throw new IOException("Transaction already reviewed");
        }
        // The leading newline puts the review on a fresh line even after a partial record; the
        // trailing newline and END let lastRecord return it and isClosed accept it. Control
        // characters in the operator name become spaces.
        String record = "\nADMIN_REVIEWED " + Instant.now() + " "
                + operator.replaceAll("\\p{Cntrl}", " ") + " " + reason + " END\n";
        try (FileChannel file = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ByteBuffer bytes = StandardCharsets.UTF_8.encode(record);
            while (bytes.hasRemaining()) {
                file.write(bytes);
            }
            // force(true) flushes the bytes and file metadata to the device before the command
            // reports success.
            file.force(true);
        }
    }
}
