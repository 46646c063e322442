/*
 * Holds a priority, an arbitrary payload and a LibraryQuery behind plain setters and getters; the
 * no-argument constructor uses priority 1 with a null payload and query. run here throws
 * UnsupportedOperationException, so only subclasses that override it, such as SyncTask, run
 * without throwing.
 */
package unnamed;

public class LibraryTask implements Runnable {
    
    private int priority;
    private Object payload;
    private LibraryQuery query;
    
    public LibraryTask() {
		this(1, null, null);
	}
    
    public LibraryTask(int priority, Object payload, LibraryQuery query) {
		setPriority(priority);
		setPayload(payload);
		setQuery(query);
	}
    
    public void setPriority(int priority) {
		this.priority = priority;
	}
    
    public void setPayload(Object payload) {
		this.payload = payload;
	}
    
    public void setQuery(LibraryQuery query) {
		this.query = query;
	}
    
    public int getPriority() {
		return priority;
	}

    public Object getPayload() {
		return payload;
	}

    public LibraryQuery getQuery() {
		return query;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException();
	}

}
