package com.brisalio.util;

import com.google.common.base.Supplier;

/** Supplies an object that is already at hand, which may be null. */
public class ObjectSupplier<T> implements Supplier<T> {
    private final T object;

    public ObjectSupplier(T object) {
        this.object = object;
    }

    @Override
    public T get() {
        return object;
    }
}
