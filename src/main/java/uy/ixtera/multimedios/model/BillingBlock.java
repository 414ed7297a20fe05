/*
 * Wraps a list of Block objects and sorts it in place by price, highest first.
 */
package uy.ixtera.multimedios.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BillingBlock {

    private List<Block> blocks;

    /**
     * Keeps the caller's list by reference, so sortThemAll reorders that same list.
     */
    public BillingBlock(List<Block> blocks) {
        this.blocks = blocks;
    }

    public BillingBlock() {
        blocks = new ArrayList<>();
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    /**
     * Sort the array by price the biggest is the first
     */
    public void sortThemAll() {
        // Example: prices 10, 30, 20 become 30, 20, 10; equal prices compare as 0 and keep their
        // relative order, since Collections.sort is stable.
        Collections.sort(blocks, new Comparator<Block>() {
            @Override
            public int compare(Block lhs, Block rhs) {
                if (lhs.getPrecio() > rhs.getPrecio()) {
                    return -1;
                } else if (lhs.getPrecio() < rhs.getPrecio()) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });
    }

}
