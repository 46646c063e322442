/*
 * Represents a set of small integer action numbers as the bits of one long, so adding, removing
 * and testing are single bit operations and union is one OR. A static block fills fixed, shared
 * sets when the class loads. ALL_ACTIONS is built last as the union of the others, so it depends
 * on them being filled first. forEntity picks one of these shared sets from an entity's flags.
 * BitIterator walks the bits in ascending order so a set can be used in for-each loops. Action 0
 * is ignored everywhere and can never be a member.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ActionSet implements Iterable<Integer>
{
    // sets
    public static final ActionSet EMPTY          = new ActionSet();
    public static final ActionSet TRACK_ACTIONS  = new ActionSet();
    public static final ActionSet PLAYABLE_ACTIONS  = new ActionSet();
    public static final ActionSet PLAYLIST_ACTIONS  = new ActionSet();
    public static final ActionSet SHARED_ACTIONS   = new ActionSet();
    public static final ActionSet GROUP_ACTIONS    = new ActionSet();
    public static final ActionSet GROUP_SUBSET_ACTIONS     = new ActionSet();
    public static final ActionSet ALL_ACTIONS    = new ActionSet();

    /**
     * Bit n set means action n is a member; for example after add(1) and add(3) the mask is 2 + 8
     * = 10.
     */
    private long mask;
    
    static {
        // fill up the sets 
        TRACK_ACTIONS.add(1);
        TRACK_ACTIONS.add(3);
        TRACK_ACTIONS.add(6);
        TRACK_ACTIONS.add(7);
        TRACK_ACTIONS.add(4);
        TRACK_ACTIONS.add(5);
        TRACK_ACTIONS.add(8);
        TRACK_ACTIONS.add(9);
        TRACK_ACTIONS.add(28);
        TRACK_ACTIONS.add(12);
        TRACK_ACTIONS.add(13);
        TRACK_ACTIONS.add(14);
        TRACK_ACTIONS.add(18);
        TRACK_ACTIONS.add(24);
        TRACK_ACTIONS.add(29);
        TRACK_ACTIONS.add(42);
        
        // Holds the same members as TRACK_ACTIONS plus 30 and 41.
        PLAYABLE_ACTIONS.add(1);
        PLAYABLE_ACTIONS.add(3);
        PLAYABLE_ACTIONS.add(6);
        PLAYABLE_ACTIONS.add(7);
        PLAYABLE_ACTIONS.add(4);
        PLAYABLE_ACTIONS.add(5);
        PLAYABLE_ACTIONS.add(8);
        PLAYABLE_ACTIONS.add(9);
        PLAYABLE_ACTIONS.add(28);
        PLAYABLE_ACTIONS.add(12);
        PLAYABLE_ACTIONS.add(13);
        PLAYABLE_ACTIONS.add(14);
        PLAYABLE_ACTIONS.add(18);
        PLAYABLE_ACTIONS.add(24);
        PLAYABLE_ACTIONS.add(30);
        PLAYABLE_ACTIONS.add(29);
        PLAYABLE_ACTIONS.add(41);
        PLAYABLE_ACTIONS.add(42);
        
        PLAYLIST_ACTIONS.add(1);
        PLAYLIST_ACTIONS.add(2);
        PLAYLIST_ACTIONS.add(19);
        PLAYLIST_ACTIONS.add(18);
        PLAYLIST_ACTIONS.add(17);
        PLAYLIST_ACTIONS.add(33);
        PLAYLIST_ACTIONS.add(34);
        PLAYLIST_ACTIONS.add(13);
        PLAYLIST_ACTIONS.add(5);
        
        SHARED_ACTIONS.add(1);
        SHARED_ACTIONS.add(2);
        SHARED_ACTIONS.add(19);
        SHARED_ACTIONS.add(3);
        SHARED_ACTIONS.add(18);
        SHARED_ACTIONS.add(13);
        
        GROUP_ACTIONS.add(3);
        GROUP_ACTIONS.add(4);
        GROUP_ACTIONS.add(1);
        GROUP_ACTIONS.add(31);
        GROUP_ACTIONS.add(39);
        
        // Holds GROUP_ACTIONS without 3. It is not merged into ALL_ACTIONS below, but each of its
        // members already gets there through GROUP_ACTIONS.
        GROUP_SUBSET_ACTIONS.add(4);
        GROUP_SUBSET_ACTIONS.add(1);
        GROUP_SUBSET_ACTIONS.add(31);
        GROUP_SUBSET_ACTIONS.add(39);
        
        // Must run after the sets above are filled, because addAll copies their masks at this
        // moment rather than linking to them.
        ALL_ACTIONS.addAll(PLAYABLE_ACTIONS);
        ALL_ACTIONS.addAll(TRACK_ACTIONS);
        ALL_ACTIONS.addAll(PLAYLIST_ACTIONS);
        ALL_ACTIONS.addAll(SHARED_ACTIONS);
        ALL_ACTIONS.addAll(GROUP_ACTIONS);
    }
    
    public ActionSet()
    {
        mask = 0;
    }
    
    /**
     * Copies the mask, so later changes to either set do not affect the other; a null source gives
     * an empty set.
     */
    public ActionSet(ActionSet other)
    {
        if (other != null) {
            mask = other.mask;
        } else {
            mask = 0;
        }
    }

    /**
     * Checks flags in a fixed priority order and returns the first match, so an entity that is
     * both purchased and selectable gets PLAYABLE_ACTIONS. The result is one of the shared static
     * instances, so changing it changes it for every caller.
     */
    public static ActionSet forEntity(MediaEntity entity) {
        if (entity == null) {
            return ActionSet.EMPTY;
        }

        if (entity.isPurchased()) {
            return ActionSet.PLAYABLE_ACTIONS;
        } else if (entity.isSelectable()) {
            return ActionSet.TRACK_ACTIONS;
        } else if (entity.isFavorite()) {
            return ActionSet.PLAYLIST_ACTIONS;
        } else if (entity.isShareable()) {
            return ActionSet.SHARED_ACTIONS;
        } else if (entity.isSearchable()) {
            return ActionSet.GROUP_ACTIONS;
        }

        return ActionSet.EMPTY;
    }

    public void addAll(ActionSet other)
    {
        if (other != null) {
            // Forms the union in one step: OR-ing masks 10 and 12 gives 14.
            mask |= other.mask;
        }
    }

    public void add(int action)
    {
        // 0 is rejected here, in remove and in contains, so bit 0 stays clear and iteration never
        // yields 0.
        if (action == 0) {
            return;
        }
        mask |= (1L << action);
    }
    public void remove(int action)
    {
        if (action == 0) {
            return;
        }
        // Clears only the bit for this action; for mask 14 and action 2 this leaves 10.
        mask &= ~(1L << action);
    }
    
    public boolean contains(int action)
    {
        if (action == 0) {
            return false;
        }
        long a = (mask & (1L << action));
        return (a != 0);
    }

    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ActionSet) {
            ActionSet that = (ActionSet) o;
            // Two sets are equal exactly when they hold the same actions, whatever order they were
            // added in.
            return (this.mask == that.mask);
        }
        return false;
    }
    
    public int hashCode()
    {
        // Keeps only the low 32 bits of the mask; equal masks still give equal hashes, which is
        // what equals requires.
        return (int) this.mask;
    }

    /*
     * Iterable<>
     */
    public Iterator<Integer> iterator()
    {
        // Each call returns a fresh iterator that reads this set live rather than a snapshot.
        return new BitIterator(this);
    }
    /**
     * Walks set bits in ascending order and reads the set live. hasNext only finds the next set
     * bit and next returns it and moves past it, so hasNext may be called any number of times.
     */
    class BitIterator implements Iterator<Integer>
    {
        private ActionSet set;
        private int index;
        private int last = -1;

        public BitIterator(ActionSet set){
            this.set = set;
        }
        
        public boolean hasNext(){

            // Skips clear bits. index stays on a set bit until next moves past it, which is why
            // repeated hasNext calls do not advance.
            while (index < 64 && !set.contains(index)) {
                index++;
            }
            return index < 64;
        }
        
        public Integer next(){
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Remembers the returned bit for remove, then steps past it so the next search starts
            // one higher.
            last = index++;
            return last;
        }
        
        public void remove() {
            // Clears the bit last returned by next. Bits not yet visited are unaffected.
            set.remove(last);
        }
    }
}
