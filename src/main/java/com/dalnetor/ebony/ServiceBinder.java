package com.dalnetor.ebony;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to a bound client in the same process, so that it can reach the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * This works only in the same process. A client in another process gets a proxy, not this
     * object.
     */
    public T getService() {
        return service;
    }
}
