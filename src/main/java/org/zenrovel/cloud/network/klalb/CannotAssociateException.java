/*
 * Checked IOException signalling that an association could not be made; its constructors mirror
 * IOException's, taking a message, a cause, both or neither.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;

public class CannotAssociateException extends IOException {
	public CannotAssociateException() {
		super();
	}

	public CannotAssociateException(String message, Throwable cause) {
		super(message, cause);
	}

	public CannotAssociateException(String message) {
		super(message);
	}

	public CannotAssociateException(Throwable cause) {
		super(cause);
	}
	
}
