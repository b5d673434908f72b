// Stand-in for the outside device access library (com.wn.retail.dal.c1010.utils): tells whether
// an amount can be paid exactly from a pool of denominations (value -> count).
package com.wn.retail.dal.c1010.utils;

import java.util.Map;

public final class Denominator {

    private Denominator() {
    }

    public static boolean canDenominate(final int amount, final Map<Integer, Integer> available) {
        if (amount < 0) {
            return false;
        }
        // bounded knapsack over the amount: reachable[a] is true if a can be paid exactly
        final boolean[] reachable = new boolean[amount + 1];
        reachable[0] = true;
        for (final Map.Entry<Integer, Integer> e : available.entrySet()) {
            final int value = e.getKey();
            final int count = e.getValue() == null ? 0 : e.getValue();
            if (value <= 0 || count <= 0) {
                continue;
            }
            // used[a]: coins of this value used to reach a in this round
            final int[] used = new int[amount + 1];
            for (int a = value; a <= amount; a++) {
                if (!reachable[a] && reachable[a - value] && used[a - value] < count) {
                    reachable[a] = true;
                    used[a] = used[a - value] + 1;
                }
            }
        }
        return reachable[amount];
    }
}
