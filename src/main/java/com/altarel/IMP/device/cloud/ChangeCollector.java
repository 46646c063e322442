package com.altarel.IMP.device.cloud;

/**
 * Gathers the changes of several media sources (my media, shared to me, and the people sharing)
 * so they are applied to the library in one pass.
 */
public class ChangeCollector {

    final ChangeSet changes = new ChangeSet();
    private int sourceMask;

    /** Adds a source's changes; sourceIndex tells which source they came from. */
    public void addChanges(ChangeSet set, int sourceIndex) {
        if (set != null) {
            changes.addChanges(set);
            sourceMask |= 1 << sourceIndex;
        }
    }

    public boolean hasSource(int sourceIndex) {
        return (sourceMask & (1 << sourceIndex)) != 0;
    }

    public ChangeSet build() {
        return changes;
    }
}
