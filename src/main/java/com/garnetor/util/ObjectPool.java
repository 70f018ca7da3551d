package com.garnetor.util;

/**
 * Simple Pool. Objects are made lazily in get() by the factory; get never blocks, it makes a
 * new object when no idle one is left. At most size released objects are kept.
 */
public class ObjectPool implements Pool {

    private Pool.Factory factory;

    /**
     * Idle objects, count of them valid from index 0.
     */
    private Object[] idle;

    /**
     * Index of the next free slot: idle[0] to idle[count - 1] hold objects, the rest are null.
     */
    private int count;

    /**
     * Creates a pool to be set up by init(); used when the pool class is loaded by name.
     */
    public ObjectPool() {
    }

    public ObjectPool(Pool.Factory factory, int size) {
        init(factory, size);
    }

    /**
     * Calling init again drops every idle object and takes the new factory and size.
     */
    public synchronized void init(Pool.Factory factory, int size) {
        if (factory == null) {
            throw new IllegalArgumentException("Pool factory is null");
        }
        if (size < 0) {
            throw new IllegalArgumentException("Pool size is negative: " + size);
        }
        this.factory = factory;
        this.idle = new Object[size];
        this.count = 0;
    }

    public Object get() {
        Pool.Factory f;
        synchronized (this) {
            if (factory == null) {
                throw new IllegalStateException("Pool is not initialized");
            }
            if (count > 0) {
                // Last released is handed out first; the slot is cleared so the pool keeps no
                // reference to an object in use.
                Object o = idle[--count];
                idle[count] = null;
                return o;
            }
            f = factory;
        }
        // made outside the lock, so a slow factory does not hold up other callers
        return f.getNewInstance();
    }

    public synchronized void release(Object o) {
        // Before init idle is null, and released objects are dropped.
        if (o == null || idle == null) {
            return;
        }
        // Once size objects are idle, further ones are dropped; a size of 0 keeps none.
        if (count < idle.length) {
            idle[count++] = o;
        }
    }
}
