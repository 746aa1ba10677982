package com.raltebex.filestore.generic;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event dispatching thread.
 * get() waits for construct() and returns what it returned.
 */
public abstract class SwingWorker {

    private Object value;
    private Thread thread;

    public SwingWorker() {
        final Runnable doFinished = new Runnable() {
            public void run() { finished(); }
        };
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    synchronized (SwingWorker.this) { thread = null; }
                }
                SwingUtilities.invokeLater(doFinished);
            }
        });
    }

    /** The work, done on the worker thread; its result is what get() returns. */
    public abstract Object construct();

    /** Called on the event dispatching thread once construct() has returned. */
    public void finished() {
    }

    public void start() {
        Thread t = getThread();
        if (t != null) t.start();
    }

    /** Interrupts the worker thread, if it is still running. */
    public void interrupt() {
        Thread t = getThread();
        if (t != null) t.interrupt();
    }

    /** Waits for construct() to end and returns its result. */
    public Object get() {
        while (true) {
            Thread t = getThread();
            if (t == null) return getValue();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private synchronized Thread getThread() { return thread; }
    private synchronized Object getValue() { return value; }
    private synchronized void setValue(Object x) { value = x; }
}
