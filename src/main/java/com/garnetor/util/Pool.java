package com.garnetor.util;

/**
 * Pool of reusable objects. get hands out a pooled object or a new one made by the factory,
 * release gives it back.
 */
public interface Pool {

    /**
     * Makes the objects of a pool.
     */
    public interface Factory {

        /**
         * @return a new object for the pool
         */
        Object getNewInstance();
    }

    /**
     * Sets the factory and the number of idle objects the pool keeps.
     */
    void init(Pool.Factory factory, int size);

    /**
     * @return an idle object of the pool, or a new one when there is none
     */
    Object get();

    /**
     * Returns an object got from get(). When the pool already keeps size idle objects, the
     * object is dropped.
     */
    void release(Object o);
}
