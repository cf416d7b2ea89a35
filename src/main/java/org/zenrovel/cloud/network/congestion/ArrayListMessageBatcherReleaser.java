/*
 * Cleanup action registered with the Cleaner by ArrayListMessageBatcher. Its release hook closes
 * the internal batcher.
 */
package org.zenrovel.cloud.network.congestion;

import org.zenrovel.opencl64.Releaser;

class ArrayListMessageBatcherReleaser<T> extends Releaser<ArrayListMessageBatcher0<T>> {

	public ArrayListMessageBatcherReleaser(ArrayListMessageBatcher0<T> resource) {
		super(resource);
	}

	@Override
	protected void release(ArrayListMessageBatcher0<T> resource) {
		resource.close();

	}

}
