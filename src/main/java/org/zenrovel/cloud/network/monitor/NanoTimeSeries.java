/*
 * Declares an empty class with no fields or methods of its own.
 */
package org.zenrovel.cloud.network.monitor;

public class NanoTimeSeries {
}
