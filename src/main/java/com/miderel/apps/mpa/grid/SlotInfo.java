package com.miderel.apps.mpa.grid;

/**
 * Model part, used to hold a slot metadata.
 */
final class SlotInfo {
    /**
     * Copied from the slot when the lane is filled and not refreshed afterwards.
     */
    long slotId;
    String name;
}
