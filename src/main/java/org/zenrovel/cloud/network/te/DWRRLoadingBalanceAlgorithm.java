/*
 * Orders a list of entries for one round of weighted round-robin. Each position is filled by
 * choosing among the entries not yet placed, with odds in proportion to their weight at that rank.
 * The choice comes from a bit-reversed counter, not a random source, so successive calls spread
 * their picks across the weight range.
 */
package org.zenrovel.cloud.network.te;

import java.util.ArrayList;
import java.util.List;

public class DWRRLoadingBalanceAlgorithm<T extends LoadingBalanceEntry<T>> {
    private List<T> entries;

    public List<T> getEntries() {
        return entries;
    }

    public DWRRLoadingBalanceAlgorithm(List<T> entries) {
        this.entries = entries;
    }

    public List<T> roundEntriesList() {
        List<T> result = new ArrayList<T>();
        List<T> tmp = new ArrayList<T>(this.entries.size());
        tmp.addAll(this.entries);

        // Cumulative weights for this rank; the selected point falls into the first slot whose
        // running sum reaches it.
        double ranges[] = new double[tmp.size()];
        int rankn = 0;
        while (!tmp.isEmpty()) {
            double sum = 0;
            for (int i = 0; i < tmp.size(); i++) {
                T val = tmp.get(i);
                sum += val.getWeightAtRank(rankn);
                ranges[i] = sum;
            }
            double selected = generateSelectedNumber(sum);
            for (int i = 0; i < ranges.length; ++i) {
                // The selected point is always below sum, so a slot among the remaining entries is
                // always hit; with all weights 0 the first entry is taken.
                if (selected <= ranges[i]) {
                    result.add(tmp.remove(i));
                    break;
                }
            }
            rankn++;
        }
        return result;
    }

    private int counter = 0;

    // bit-reversed 8-bit counter scaled into [0, bound)
    private double generateSelectedNumber(double bound) {
        // The counter persists across calls and wraps at 256, so consecutive draws differ.
        counter++;
        if (counter >= 256) {
            counter = 0;
        }
        int counter0 = 0;
        // Reversing 8 bits makes counter 1, 2, 3 yield 128, 64, 192, i.e. points at 1/2, 1/4 and
        // 3/4 of bound.
        for (int i = 0; i < 8; i++) {
            counter0 <<= 1;
            counter0 |= ((counter >>> i) & 1);
        }
        return ((double) counter0 / 256d) * bound;
    }
}
