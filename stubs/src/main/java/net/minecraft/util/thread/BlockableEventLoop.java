// Stand-in for Minecraft's BlockableEventLoop: the task queue that the client and the server each run on their own thread.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop implements Executor {
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private Thread thread = Thread.currentThread();

    /** isSameThread */
    public boolean m_18695_() { return Thread.currentThread() == thread; }

    /** Queued; the game thread runs the queue on each tick. */
    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** runAllTasks */
    public void m_18699_() {
        for (int guard = 0; guard < 100_000; guard++) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** Host: the thread that counts as this side's thread (the game thread). */
    public void standin$setThread(Thread thread) { this.thread = thread; }
}
