/*
 * Cleanup action: releasing closes the wrapped batcher, which stops its thread and flushes
 * remaining messages.
 */
package org.zenrovel.cloud.network.congestion;

import org.zenrovel.opencl64.Releaser;

class MpscMessageBatcherReleaser<T> extends Releaser<MpscMessageBatcher0<T>>{
    public MpscMessageBatcherReleaser(final MpscMessageBatcher0<T> impl) {
        super(impl);
    }

    @Override
    protected void release(final MpscMessageBatcher0<T> resource) {
        resource.close();
    }
}
