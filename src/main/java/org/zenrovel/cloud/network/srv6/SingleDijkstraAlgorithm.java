/*
 * Finds single-source shortest distances and predecessors with an O(n²) Dijkstra over a packed
 * adjacency layout. setGraph must be called before run, and run rebuilds the result arrays each
 * time it is called.
 */
package org.zenrovel.cloud.network.srv6;

import java.util.Arrays;

public class SingleDijkstraAlgorithm implements DijkstraAlgorithm{
	private long[][] heap;
	private long[][] pointers;
	private long[] direction;
	private long[] shortest;
	private boolean[] flags;
	private long startPoint;

	@Override
	public void setGraph(long[][] pointers, long[][] heap, long startPoint) {
		this.heap = heap;
		this.pointers = pointers;
		this.startPoint = startPoint;
	}

	@Override
	public void run() {

		direction = new long[pointers.length];
		shortest = new long[pointers.length];
		flags = new boolean[pointers.length];
		// Unreachable nodes get a shifted-down maximum, so adding an edge weight to it cannot
		// overflow.
		Arrays.fill(shortest, Long.MAX_VALUE >> 8);
		Arrays.fill(direction, -1);
		shortest[(int) startPoint] = 0;
		// The start is its own predecessor, and every other node keeps -1 until an edge reaches
		// it.
		direction[(int) startPoint] = startPoint;
		for (long i = 1; i < pointers.length; i++) {
			long shortestNode = -1;
			// 比不可达距离大 1，保证不可达节点也能被选中
			long shortestLength = (Long.MAX_VALUE >> 8) + 1;
			for (long j = 0; j < pointers.length; j++) {
				if (!flags[(int) j]) {
					long pathLength = shortest[(int) j];
					if (pathLength < shortestLength) {
						shortestLength = pathLength;
						shortestNode = j;
					}
				}
			}
			flags[(int) shortestNode] = true;
			// A node's edges are the count rows of heap starting at row pointer, each row holding
			// {target, weight}. For example, pointers[0]={0,1} and heap[0]={1,5} give
			// shortest[1]=5 and direction[1]=0.
			long pointer = pointers[(int) shortestNode][0];
			long count = pointers[(int) shortestNode][1];
			for (long j = 0; j < count; j++) {
				long lenthJ = heap[(int) (pointer + j)][1] + shortestLength;
				long pos = heap[(int) (pointer + j)][0];
				if (lenthJ < shortest[(int) pos]) {
					shortest[(int) pos] = lenthJ;
					direction[(int) pos] = shortestNode;
				}
			}
		}
	}

	@Override
	public long[] getDirection() {
		return this.direction;
	}

	@Override
	public long[] getShortest() {
		return shortest;
	}

}
