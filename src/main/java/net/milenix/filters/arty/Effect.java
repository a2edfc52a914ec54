package net.milenix.filters.arty;

import net.milenix.filters.flower.Lily;
import net.milenix.filters.flower.Pink;
import net.milenix.filters.flower.Rainflower;
import net.milenix.filters.flower.Sunflower;
import net.milenix.filters.flower.Thistle;

import se.dradedex.milenix.JAFilter;

/**
 * The effects the Arty selector offers, each with the flower filter that renders it.
 */
public enum Effect {
    LILY(new Lily()),
    PINK(new Pink()),
    RAINFLOWER(new Rainflower()),
    SUNFLOWER(new Sunflower()),
    THISTLE(new Thistle());

    private final JAFilter filter;

    Effect(JAFilter filter) {
        this.filter = filter;
    }

    public JAFilter getFilter() {
        return filter;
    }
}
