/*
 * Keeps up to 30 idle objects for reuse; acquire takes the oldest pooled one or builds a new one
 * through the factory, and release returns one to the pool.
 */
package com.lormevio.accounting.util;

import java.util.LinkedList;
import java.util.List;

public class ObjectPool<T> {

    private final int capacity = 30;

    public interface ObjectFactory<T> {
        T create();
    }

    private ObjectFactory<T> factory;

    private List<T> items = new LinkedList<>();

    public ObjectPool(ObjectFactory<T> factory) {
        this.factory = factory;
    }

    public T acquire() {
        if (items.size() > 0) {
            //有就不用再创建
            T t = items.remove(0);
            if (t != null) {
                return t;
            }
        }
        return factory.create();
    }

    /**
     * Returns false when 30 items are already pooled or t is already in the list (compared with
     * equals), and in that case t is not kept.
     */
    public boolean release(T t) {
        boolean isOK = false;
        if (items.size() < capacity) {
            //只有在容量没有满的时候才加入
            if (!items.contains(t)) {
                //防止多次加入到List
                items.add(t);
                isOK = true;
            }
        }
        return isOK;
    }
}
