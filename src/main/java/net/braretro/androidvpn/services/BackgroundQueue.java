/*
 * Runs tasks on one shared cached thread pool, which adds threads as needed and reuses idle ones.
 */
package net.braretro.androidvpn.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundQueue
{

    private static volatile BackgroundQueue instance;
    private        ExecutorService executor;

    private BackgroundQueue()
    {
        executor = Executors.newCachedThreadPool();
    }

    public static BackgroundQueue getInstance()
    {
        if (instance == null)
        {
            synchronized (BackgroundQueue.class)
            {
                // Checked again under the lock so that two racing threads create only one
                // instance; volatile makes the unlocked check see it fully built.
                if (instance == null)
                {
                    instance = new BackgroundQueue();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable)
    {
        executor.execute(runnable);
    }
}
