package unnamed;

import java.util.Comparator;

/**
 * A priority comparator implementing the priority rules for the image loading request queue.
 *
 */
final class RequestComparator implements Comparator {

	/**
	 * Returns 1 when only the first is remote. The queue takes the smallest element first, so
	 * local requests leave before remote ones.
	 */
	private int compareRemoteFirst(ImageRequest2 imr1, ImageRequest2 imr2) {
        int c = 0;
        if (imr1.remote) {
            if (!imr2.remote) {
                c = 1;
            }
        } else if (imr2.remote) {
            c = -1;
        }
        return c;
    }

    /**
     * Compares rather than subtracts, so large sequence values cannot overflow the result.
     */
    private int compareSequence(ImageRequest2 imr1, ImageRequest2 imr2) {
        return (imr1.sequence < imr2.sequence ? -1 :
                (imr1.sequence == imr2.sequence ? 0 : 1));
    }

    /**
     * Do the actual comparison logic 
     *
     * @param imr1    First image request.
     * @param imr2    Second image request.
     * @return        An integer value less than, equal to, or greater than 0
     *                if the first image request has a lower, equal, or greater priority
     *                respectively than the second.
     */
    public int compareRequests(ImageRequest2 imr1, ImageRequest2 imr2) {
        // Remote requests have a lower priority.
        int c = compareRemoteFirst(imr1, imr2);
        // A greater number of attempts has a lower priority.
        if (c == 0) {
            if (imr1.retryCount < imr2.retryCount) {
                c = -1;
            } else if (imr1.retryCount == imr2.retryCount) {
                // FIFO order for requests with equal priority.
                c = compareSequence(imr1, imr2);
            } else {
                c = 1;
            }
        }
        return c;
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
        // Raw Comparator: anything other than ImageRequest2 throws ClassCastException.
        return compareRequests((ImageRequest2)obj1, (ImageRequest2)obj2);
    }

}
