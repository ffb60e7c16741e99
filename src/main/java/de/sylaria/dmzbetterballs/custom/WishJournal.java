/*
 * Writes a per-summon log whose lines are forced to disk one at a time, so each reservation,
 * started or returned action, resumption and continuation leaves a line behind. A journal becomes
 * the thread's active one when it is reserved, resumed, continued or reopened for a provider
 * claim. recordAction consults that thread-local entry as each wish action runs, and close
 * detaches it. Separate claim markers, each created only once, reserve slots of crafted sets.
 */
package de.sylaria.dmzbetterballs.custom;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

/** Append-only recovery evidence for one consuming wish resolution. */
public final class WishJournal implements AutoCloseable {
    /**
     * reserve, continueAt and openProviderClaim refuse to start while this thread already has an
     * active journal.
     */
    private static final ThreadLocal<WishJournal> active = new ThreadLocal<>();
    private final FileChannel file;
    private final UUID transaction;
    /**
     * Package-private state; confirmedActions is how many actions a continuation proof says
     * already finished.
     */
    WishSettlement settlement;
    boolean playerSaved;
    String actionStart;
    int confirmedActions;
    /**
     * sequence counts started actions, and pick indexes selections, the expected order of wish
     * ids, in which empty entries are skipped.
     */
    private int sequence;
    private int pick;
    private List<String> selections = List.of();

    public static boolean active() { return active.get() != null; }
    public static String lastCompleteRecord(Path file) throws IOException { return WishReview.lastRecord(file); }
    public void selections(List<String> ids) { selections = List.copyOf(ids); }
    private Runnable validate = () -> {};
    public void validateWith(Runnable check) { validate = check; }
    private WishJournal(FileChannel file, UUID transaction) { this.file = file; this.transaction = transaction; }

    static WishJournal current() { return active.get(); }
    UUID transaction() { return transaction; }
    int sequence() { return sequence; }
    void validateOwner() { validate.run(); }
    public static WishJournal reserve(Path directory, UUID summon, String selection) throws IOException {
        if (active.get() != null) throw new IOException("Nested wish transaction");
        Files.createDirectories(directory);
        var path = directory.resolve(summon + ".log");
        // CREATE_NEW makes the file itself the reservation: a second attempt for the same summon
        // fails with FileAlreadyExistsException, which reserveScoped catches.
        var journal = new WishJournal(FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), summon);
        try {
            journal.append("RESERVED " + selection);
            active.set(journal);
            return journal;
        } catch (IOException failure) {
            journal.close();
            throw failure;
        }
    }

    /** Claim marker path for one slot of a crafted set in the given epoch. */
    static Path craftedSlot(Path root, UUID set, int epoch, int slot) {
        return root.resolve("crafted-slots").resolve(set.toString()).resolve(epoch + "-" + slot + ".claim");
    }

    static void reserveSlot(Path marker, UUID transaction) throws IOException {
        Files.createDirectories(marker.getParent());
        // CREATE_NEW lets each marker be claimed once; the owning transaction id is written and
        // forced to disk inside the claim.
        try (var claim = FileChannel.open(marker, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            var id = StandardCharsets.UTF_8.encode(transaction.toString());
            while (id.hasRemaining()) claim.write(id);
            claim.force(true);
        }
    }

    static boolean recordAction(String wish, int action, boolean returned) {
        var journal = active.get();
        if (journal == null) return true;
        try {
            // Returned actions are logged under the current sequence without advancing it or the
            // selection order.
            if (returned) {
                journal.append("RETURNED " + journal.sequence + " pick=" + journal.pick + " " + wish + " " + action);
                return true;
            }
            journal.validate.run();
            journal.sequence++;
            // The first action of each wish must match the next non-empty selection; for example,
            // selections [a, "", b] accept a and then b, moving pick to 1 and then to 3.
            if (action == 0) {
                while (journal.pick < journal.selections.size() && journal.selections.get(journal.pick).isEmpty()) journal.pick++;
                if (!journal.selections.isEmpty() && (journal.pick >= journal.selections.size() || !wish.equals(journal.selections.get(journal.pick)))) {
                    throw new IOException("Unexpected wish selection order");
                }
                journal.pick++;
            }
            // Actions confirmed before a continuation are skipped without a record: with
            // confirmedActions 2, sequences 1 and 2 return false and 3 is the first to be logged.
            if (journal.sequence <= journal.confirmedActions) return false;
            // playerSaved is cleared and the STARTED line kept in actionStart before the
            // settlement is told the reward has begun.
            journal.playerSaved = false;
            String record = "STARTED " + journal.sequence + " pick=" + journal.pick + " " + wish + " " + action;
            journal.actionStart = record;
            journal.append(record);
            WishSettlement settlement = journal.settlement;
            if (settlement != null) settlement.enterReward(journal);
            return true;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public void append(String record) throws IOException {
        // Carriage returns and newlines become spaces, so each record is exactly one line;
        // force(true) flushes content and metadata before returning.
        var bytes = ByteBuffer.wrap((record.replace('\n', ' ').replace('\r', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
        while (bytes.hasRemaining()) file.write(bytes);
        file.force(true);
    }

    static WishJournal reserveScoped(Path directory, UUID summon, String selection, String scope) throws IOException {
        try {
            return reserve(directory, summon, selection);
        } catch (FileAlreadyExistsException exists) {
            var file = directory.resolve(summon + ".log");
            // An existing log is reopened only when the scope has the 64-character lowercase hex
            // form of digest and its last complete record is the matching ABORTED_BEFORE_REWARD
            // line; otherwise the original exception propagates.
            if (!canResume(file, scope)) throw exists;
            var resumed = new WishJournal(FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.APPEND), summon);
            try {
                resumed.append("RESUMED " + selection);
                active.set(resumed);
                return resumed;
            } catch (IOException failure) {
                resumed.close();
                throw failure;
            }
        }
    }

    static boolean canResume(Path file, String scope) throws IOException {
        return scope.matches("[a-f0-9]{64}")
                && ("ABORTED_BEFORE_REWARD " + scope).equals(WishReview.lastRecord(file));
    }

    static WishJournal continueAt(Path file, UUID transaction, WishSettlement.Continuation proof) throws IOException {
        // The proof's last record must still be the file's last, so nothing can have been appended
        // since the proof was taken.
        if (active.get() != null || !proof.last().equals(WishReview.lastRecord(file))) throw new IOException("Wish continuation changed");
        var journal = new WishJournal(FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.APPEND), transaction);
        try {
            journal.append("CONTINUED after=" + proof.actions());
            journal.confirmedActions = proof.actions();
            journal.settlement = proof.settlement();
            journal.playerSaved = true;
            active.set(journal);
            return journal;
        } catch (IOException failure) {
            journal.close();
            throw failure;
        }
    }

    /** Appends a record to an existing journal, starting it on a fresh line. */
    static void appendExisting(Path log, UUID transaction, String record) throws IOException {
        try (var detached = new WishJournal(FileChannel.open(log, StandardOpenOption.WRITE, StandardOpenOption.APPEND), transaction)) {
            // The empty record writes a lone newline, ending any partial last line; this detached
            // journal is never made active.
            detached.append("");
            detached.append(record);
        }
    }

    /** Reopens the transaction's existing journal as this thread's active journal. */
    static WishJournal openProviderClaim(Path log, UUID transaction) throws IOException {
        // Only the log named after this transaction can be reopened, and only on a thread with no
        // active journal.
        if (active() || !log.getFileName().toString().equals(transaction + ".log")) {
            throw new IOException("Cannot attach a provider claim to this journal");
        }
        var journal = new WishJournal(FileChannel.open(log, StandardOpenOption.WRITE, StandardOpenOption.APPEND), transaction);
        active.set(journal);
        return journal;
    }

    @Override public void close() throws IOException {
        // Only this thread's own active journal is detached, so closing any other journal leaves
        // the active one in place.
        if (active.get() == this) active.remove();
        file.close();
    }
}
