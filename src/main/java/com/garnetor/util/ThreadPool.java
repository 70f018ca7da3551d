package com.garnetor.util;

import com.garnetor.debug.Category;

import java.util.LinkedList;

/**
 * Runs queued jobs on worker threads, which are started on demand up to maxThreads. A worker
 * that has had no job for a minute ends, unless only minThreads are left.
 */
public abstract class ThreadPool
{
    private static final Category log = Category.getCategory("com.garnetor.util.ThreadPool");

    private static final long IDLE_TIMEOUT = 60000;

    private String name;
    private int minThreads;
    private int maxThreads;
    private boolean daemon;

    private LinkedList jobs = new LinkedList();
    private int threads;
    private int idle;
    private int counter;
    /**
     * Incremented by destroy; workers of an earlier generation end.
     */
    private int generation;

    public ThreadPool(String name, int minThreads, int maxThreads, boolean daemon)
    {
        this.name = name;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.daemon = daemon;
    }

    /**
     * Runs the job on a worker thread.
     */
    protected abstract void handle(Object job);

    /**
     * Queues the job and returns at once; it never runs on the calling thread.
     */
    public void job(Object job)
    {
        synchronized (jobs)
        {
            jobs.addLast(job);

            // A new worker starts only when the queued jobs outnumber the idle workers, e.g. 3
            // jobs and 2 idle under maxThreads. Otherwise one waiting worker is woken.
            if ((jobs.size() > idle) && (threads < maxThreads))
            {
                // Counted before start, so the next job() call already sees the new worker.
                threads++;

                Thread t = new Worker(generation, name + "-" + (++counter));

                t.setDaemon(daemon);
                t.start();
            }
            else
            {
                jobs.notify();
            }
        }
    }

    /**
     * Drops the queued jobs and ends the idle workers; busy ones end after their job. A later
     * job starts new workers.
     */
    public void destroy()
    {
        synchronized (jobs)
        {
            jobs.clear();
            // Old workers stop counting from here on: they end without touching threads or idle,
            // which is why both are reset to 0.
            generation++;
            threads = 0;
            idle = 0;
            jobs.notifyAll();
        }
    }

    class Worker extends Thread
    {
        private int born;

        Worker(int born, String threadName)
        {
            super(threadName);
            this.born = born;
        }

        public void run()
        {
            for (;;)
            {
                Object job;

                synchronized (jobs)
                {
                    // Fixed once before waiting, so wakeups that find no job do not restart the
                    // minute.
                    long waitUntil = System.currentTimeMillis() + IDLE_TIMEOUT;

                    while (jobs.isEmpty() && (born == generation))
                    {
                        long left = waitUntil - System.currentTimeMillis();

                        // After the timeout a worker stays only while no more than minThreads are
                        // left; it then waits another full IDLE_TIMEOUT.
                        if ((left <= 0) && (threads > minThreads))
                        {
                            threads--;

                            return;
                        }

                        idle++;

                        try
                        {
                            jobs.wait((left <= 0) ? IDLE_TIMEOUT : left);
                        }
                        catch (InterruptedException e)
                        {
                        }

                        // After destroy, idle has already been reset, so a worker of an older
                        // generation must not decrement it.
                        if (born == generation)
                        {
                            idle--;
                        }
                    }

                    // A worker of an older generation ends even when jobs are queued; they belong
                    // to the new workers.
                    if (born != generation)
                    {
                        return;
                    }

                    job = jobs.removeFirst();
                }

                try
                {
                    handle(job);
                }
                catch (Throwable t)
                {
                    // Caught so that a failing job, even one throwing an Error, leaves the worker
                    // running.
                    log.error("Job of thread pool " + name + " failed", t);
                }
            }
        }
    }
}
