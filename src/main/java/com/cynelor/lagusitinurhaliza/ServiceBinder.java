/*
 * Wraps a service in a LocalBinder; T only types the constructor's argument.
 */
package com.cynelor.lagusitinurhaliza;

class ServiceBinder<T> extends LocalBinder {
    ServiceBinder(T service) {
        super(service);
    }
}
