/*
 * finished starts true; run clears it under the task's own lock and wakes one thread waiting on
 * this object.
 */
package unnamed;

public class SyncTask extends LibraryTask {
	boolean finished;

	public SyncTask() {
		super(1, null, null);
		this.finished = true;
	}
	
    public boolean isFinished() {
        return this.finished;
    }
    
    @Override
    public void run() {
		synchronized(this) {
			this.finished = false;
			this.notify();
		}
	}

}
