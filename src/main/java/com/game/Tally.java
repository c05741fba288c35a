/*
 * Counts how often nonzero values occur in row 1: a repeated value bumps its count, and a new
 * value takes the first empty slot.
 */
package com.game;

public final class Tally {

    public byte[][] values = new byte[3][55];
    public byte[][] counts = new byte[3][55];

    public final void record(int value) {
        int rem = value;
        // Only row 1 is used, and a match sets rem to 0, so the later slots and the insert step
        // are skipped.
        for (int i = 0; i < this.values[1].length; i++) {
            if (this.values[1][i] == rem && rem != 0) {
                this.counts[1][i] = (byte) (this.counts[1][i] + 1);
                rem = 0;
            }
        }
        if (rem != 0) {
            for (int i2 = 0; i2 < this.values[1].length; i2++) {
                if (this.values[1][i2] == 0) {
                    this.values[1][i2] = (byte) value;
                    this.counts[1][i2] = (byte) (this.counts[1][i2] + 1);
                    return;
                }
            }
        }
    }
}
