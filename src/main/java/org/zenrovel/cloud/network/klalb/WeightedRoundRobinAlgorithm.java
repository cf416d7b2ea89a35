/*
 * Declares a class whose only member is a static main method that performs no work.
 */
package org.zenrovel.cloud.network.klalb;

/**
 * <pre>  
 * 类名称：WeightedRoundRobinAlgorithm   
 */
public class WeightedRoundRobinAlgorithm {

	public static void main(String[] args) {
	}

}
