/*
 * A single protocol check: it reads from the stream and returns the recognized Protocol, or null.
 */
package org.zenrovel.cloud.network;

import java.io.InputStream;
import java.util.function.Function;

public interface ProtocolDetectorItem extends Function<InputStream, Protocol> {

}
