/*
 * Comparable entry exposing per-rank weights and prediction hooks.
 */
package org.zenrovel.cloud.network.te;

public interface LoadingBalanceEntry<T> extends Comparable<T> {

    public void runPredict();

    public void noticeRank(int rank);

    public double getWeightAtRank(int rank);
    

}
