/*
 * Unbounded FIFO queue kept in a ring array, with every method synchronized on the buffer: offer
 * appends and wakes waiters, take blocks until an element is there, pollWithTimeout waits a
 * bounded time, and poll, peek and remove act at once. readIndex is the oldest element and
 * writeIndex the next free slot; equal indices mean empty, so one slot stays free and the array
 * grows when a write would make them meet.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class CircularBuffer
{

    public CircularBuffer()
    {
        this(4);
    }

    /**
     * Allocates capacity + 1 slots, so the default of 4 gives an array of 5 that holds 4 elements
     * before an offer grows it.
     */
    public CircularBuffer(int capacity)
    {
        elements = new Object[capacity + 1];
    }

    /**
     * Clears the slot so the queue keeps no reference to the element, then advances readIndex,
     * wrapping to 0 at the array end; callers check for emptiness first.
     */
    private Object removeHead()
    {
        Object[] slots = elements;
        Object head = slots[readIndex];
        slots[readIndex] = null;
        int i = readIndex;
        readIndex = i + 1;
        if(i + 1 == slots.length)
            readIndex = 0;
        return head;
    }

    /**
     * Loops around wait so a wakeup that finds the buffer still empty waits again;
     * InterruptedException from wait propagates to the caller.
     */
    public synchronized Object take() throws InterruptedException
    {
    	Object element ;
        
    	do {
        	element = null;
        	
    		if(writeIndex != readIndex) {
    			element = removeHead();
    			break;
    		}
    		else
    		{
	            wait();
    		}
    		
    	} while (true);
    	
    	return element ;
    }

    /**
     * Returns null if the buffer is still empty after timeout ms, and timeout <= 0 means no wait. The
     * remaining time is recomputed after each early wakeup.
     */
    public synchronized Object pollWithTimeout(long timeout) throws InterruptedException
    {
        
        long deadline;
        Object element = null;
        int i = writeIndex;
        int j = readIndex;
        
        if(i != j) {
        	element = removeHead();
        	return element;
        }
        else if(timeout > 0L)
        {
            deadline = System.currentTimeMillis() + timeout;
            
            do {	
                wait(timeout);
                int k = writeIndex;
                int l2 = readIndex;
                if(k != l2) {
                	element = removeHead();
                	return element;
                	
                }
                else {
	                timeout = deadline - System.currentTimeMillis();
	                if(timeout <= 0L)
	                	break;
                }

            } while(true);
        }
        
        return element;
    }

    /**
     * Writes first, then checks whether the next write position would reach readIndex. If so, the
     * array doubles and its contents are copied oldest first, so readIndex becomes 0 and
     * writeIndex the old length; e.g. with 5 slots and readIndex 0, the fifth offer fills slot 4,
     * grows to 10 slots and sets writeIndex to 5. notifyAll wakes every waiting take and
     * pollWithTimeout.
     */
    public synchronized void offer(Object element)
    {
        int 	i = writeIndex;
        int 	j = 0;
        int 	k = readIndex;
        
        Object[] slots = elements;
        
        slots[i] = element;
        int l2 = slots.length;
        if(i + 1 != l2)
        	j = i + 1;
        
        if(j == k)
        {
            // full: grow and move the contents to the start of the new array
            Object[] grown = new Object[l2 * 2];
            System.arraycopy(slots, k, grown, 0, l2 - k);
            System.arraycopy(slots, 0, grown, l2 - k, k);
            elements = grown;
            readIndex = 0;
        } else {
        	l2 = j;
        }
        
        
        writeIndex = l2;
        notifyAll();
        
        return ;
    }

    /**
     * Throws NoSuchElementException on an empty buffer, where poll returns null instead.
     */
    public synchronized Object remove() {
        if(writeIndex == readIndex)
            throw new NoSuchElementException();
        else
            return removeHead();
    }

    public synchronized Object poll()
    {
        Object element;
        if(writeIndex == readIndex)
            element = null;
        else
            element = removeHead();
        
        return element;
    }

    public synchronized Object peek()
    {
        Object element;
        if(writeIndex == readIndex)
            element = null;
        else
            element = elements[readIndex];
   
        return element;
    }

    public synchronized boolean isEmpty()
    {
        boolean flag;
        if(writeIndex == readIndex)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Wraps a negative difference by the array length, e.g. 5 slots with readIndex 3 and
     * writeIndex 1 hold 3 elements.
     */
    public synchronized int size() {
        int i = writeIndex - readIndex;
        if(i < 0)
            i += elements.length;
        return i;
    }

    /**
     * Nulls only the occupied slots, in one run or, when the contents wrap, in two, then resets
     * both indices to 0.
     */
    public synchronized void clear()
    {
        Object aobj[] = elements;
    	int i = writeIndex;
    	int j = readIndex;
        if(j <= i)
        {
            
            for(j = readIndex; j < i; j++)
                aobj[j] = null;

        } else
        {
            for(j = 0; j < i; j++)
                aobj[j] = null;

            int l = aobj.length;
            for(j = readIndex; j < l; j++)
                aobj[j] = null;

        }
        writeIndex = 0;
        readIndex = 0;

    }
    
    /**
     * Walks size() elements from readIndex, wrapping at the array end, giving e.g. "[a, b, c]".
     */
    @Override
    public synchronized String toString() {
    	int i = size();
    	
        Object aobj[] = elements;
        int j = aobj.length;
        int k = readIndex;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('[');
        if(i > 0)
            stringbuffer.append(aobj[k]);
        for(int l = 1; l < i; l++)
        {
            stringbuffer.append(", ");
            
            k++;
            if(k == j)
                k = 0;
            stringbuffer.append(aobj[k]);
        }

        stringbuffer.append(']');

        return stringbuffer.toString();
    }

    private Object elements[];
    private int readIndex;
    private int writeIndex;
    
}
