package org.zenrovel.cloud.network.srv6;

/**
 *
 * <h1>DijkstraAlgorithm interface</h1>
 * 
 * Classic interface for a shortest path alogithm(aka Dijkstra) that shall
 * be implemented into subclasses.
 */
public interface DijkstraAlgorithm extends Runnable {
	/**
	 * Weight of non-edge
	 */
	public static final long MAX_WEIGHT = (0x1L << 55) -1;
	
	/**
	 * Accept as fixed input a map of weight matrix (non edges to have weight of
	 * MAX_WEIGHT) between two distinct nodes for the given nodes and the
	 * source node in ordered sets of nodes from 0 to N.
	 * 
	 * @param array_ofweights array w where w[i][j] stands for the weight to go
	 *                        between i and j if i and j are connected, or
	 *                        MAX_WEIGHT if it cannot be accessed.
	 * @param source          source node where to start the algorithm
	 */
	public void setGraph(long[][] array_ofweights,long[][] filters, long source);


	/**
	 * run the algorithm so that on completion of this method all parameters are
	 * calculated
	 * 
	 */
	@Override
	public void run();

	

	/**
	 * @return array of directions computed by the algorithm for each node
	 */
	public long[] getDirection();

	/**
	 * 
	 * @return array w[i] providing sum of distances of the shortest path to i.
	 */
	public long[] getShortest();

}
