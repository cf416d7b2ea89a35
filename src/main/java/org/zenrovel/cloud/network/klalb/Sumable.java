/*
 * Supplies the long value that SumQueue adds to its running total for each element.
 */
package org.zenrovel.cloud.network.klalb;

/**
 * <pre>  
 * 类名称：Sumable   
 */
public interface Sumable {
	long getValue();
}
