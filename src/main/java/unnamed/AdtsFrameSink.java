package unnamed;

/**
 * Interface for receiving assembled ADTS frames.
 */
interface AdtsFrameSink {
	/**
	 * Called by the assembler's flush after the reader itself has been flushed.
	 */
	public abstract void flush();
	/**
	 * Receives each assembled frame with its timestamp already set.
	 */
	public abstract void onFrame(AdtsFrame frame);
}
