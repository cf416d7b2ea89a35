/*
 * Supplies RawSocketImpl instances, so the implementation can be chosen by whoever provides the
 * factory.
 */
package org.zenrovel.cloud.network;

public interface RawSocketImplFactory {

    /**
     * Creates a RawSocketImpl
     * 
     * @return a RawSocketImpl
     */
    RawSocketImpl createRawSocketImpl();
}
