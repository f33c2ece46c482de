package com.x1y9.app.comps;

/**
 * A gate that threads wait at until some thread opens it; once open it stays open.
 */
public class ThreadGate {

    private boolean open;

    public ThreadGate(boolean open) {
        this.open = open;
    }

    public synchronized void open() {
        open = true;
        notifyAll();
    }

    /** Blocks until the gate is open. */
    public synchronized void await() throws InterruptedException {
        while (!open) {
            wait();
        }
    }
}
