/*
 * Forces a DMZ save of one player and waits until the storage backend confirms that what it stored
 * matches an expected tag. flush marks the current thread with a Request and calls
 * StorageManager.savePlayer. enqueued takes the queued snapshot, computes the expected tag and
 * registers the snapshot. write saves, reads back and completes the request's future. The flush
 * succeeds only if enqueued runs on the flushing thread during savePlayer and write then receives
 * that same snapshot object.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.server.storage.IDataStorage;
import com.dragonminez.server.storage.StorageManager;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class WishStorageWrite221 {
    public static final String FIELD = "BetterDragonBallsStorageReceipt";
    /**
     * Holds this thread's request only while savePlayer runs; enqueued ignores calls when it is
     * empty.
     */
    private static final ThreadLocal<Request> submitting = new ThreadLocal<>();
    /**
     * Keyed by object identity, so only the exact snapshot instance that was enqueued matches,
     * even if another save holds an equal tag; every access locks on the map.
     */
    private static final IdentityHashMap<CompoundTag, Request> writes = new IdentityHashMap<>();

    private static final class Request {
        final UUID owner;
        final CompoundTag receipt;
        final Consumer<CompoundTag> beforeQueue;
        final UnaryOperator<CompoundTag> encode;
        CompoundTag expected;
        final CompletableFuture<String> result = new CompletableFuture<>();
        CompoundTag snapshot;
        Request(UUID owner, CompoundTag receipt, Consumer<CompoundTag> beforeQueue,
                UnaryOperator<CompoundTag> encode) {
            this.owner = owner;
            this.receipt = receipt == null ? null : receipt.m_6426_();
            this.beforeQueue = beforeQueue;
            this.encode = encode;
        }
    }

    public static String flush(ServerPlayer player, CompoundTag receipt,
                               Consumer<CompoundTag> beforeQueue,
                               UnaryOperator<CompoundTag> encode) throws IOException {
        // Refuses a nested flush on the same thread and a player whose DMZ data is still loading.
        if (!player.f_8924_.m_18695_() || submitting.get() != null ||
                StorageManager.isLoadPending(player)) {
            throw new IOException("DragonMineZ storage has not finished loading this recipient");
        }
        Request request = new Request(player.m_20148_(), receipt, beforeQueue, encode);
        submitting.set(request);
        try {
            StorageManager.savePlayer(player);
        } finally {
            submitting.remove();
        }
        // Without an enqueued snapshot there is no write to wait for.
        if (request.snapshot == null) throw new IOException("DragonMineZ did not enqueue the requested save");
        try {
            // Waits at most four seconds; a timeout or a failed future becomes an IOException
            // naming the player's id.
            return request.result.get(4, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before reporting the failure.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for the native DMZ write", exception);
        } catch (ExecutionException | TimeoutException exception) {
            throw new IOException("Unconfirmed native DMZ write for player " + player.m_20148_(), exception);
        } finally {
            synchronized (writes) {
                // Runs on success, failure and timeout, so the map never keeps a finished
                // snapshot.
                writes.remove(request.snapshot);
            }
        }
    }

    public static void enqueued(UUID owner, CompoundTag snapshot) {
        Request request = submitting.get();
        // Calls from threads with no flush in progress, or for another player's save, are ignored.
        if (request == null || !request.owner.equals(owner)) return;
        // A request can confirm only one snapshot, so a second enqueue in the same flush is an
        // error.
        if (request.snapshot != null) throw new IllegalStateException("Multiple DMZ save submissions");
        request.snapshot = snapshot;
        if (request.receipt != null) snapshot.m_128365_(FIELD, request.receipt.m_6426_());
        // encode produces the tag the backend's read-back must equal; beforeQueue sees that
        // expected tag before the snapshot is registered.
        request.expected = request.encode.apply(snapshot);
        if (request.beforeQueue != null) request.beforeQueue.accept(request.expected);
        synchronized (writes) {
            writes.put(snapshot, request);
        }
    }

    public static boolean write(Object storage, UUID owner, String username, CompoundTag snapshot) {
        IDataStorage backend = (IDataStorage) storage;
        Request request;
        synchronized (writes) {
            request = writes.get(snapshot);
        }
        // Snapshots not registered by a flush go straight to the backend with no check.
        if (request == null) return backend.saveData(owner, username, snapshot);
        try {
            boolean saved = backend.saveData(owner, username, snapshot);
            if (!saved) {
                request.result.completeExceptionally(new IOException(
                        "Native backend returned false: " + backend.getName()));
            } else if (!request.expected.equals(backend.loadData(owner))) {
                request.result.completeExceptionally(new IOException(
                        "Native backend read-back differs: " + backend.getName()));
            } else {
                request.result.complete(backend.getName());
            }
            // Returns the backend's own result unchanged, so the save path sees the same outcome
            // as an unchecked save.
            return saved;
        } catch (RuntimeException exception) {
            request.result.completeExceptionally(exception);
            // A runtime failure fails the waiting flush and is also rethrown to the save path.
            throw exception;
        }
    }

    private WishStorageWrite221() {}
}
