package unnamed;

/**
 * Maps a 33-bit source timestamp onto a 32-bit target timeline. It takes the difference from the
 * origin, rescales it from the source to the target clock rate, and adds it to the base value.
 * Example: a difference of 90000 ticks at 90000 Hz becomes 48000 at 48000 Hz.
 */
class TimestampMapper extends LongFunction {
	private Timestamp33 origin;
	private int sourceClockRate;
	private Uint32Value base;
	private int targetClockRate;

	public TimestampMapper(Timestamp33 origin, int sourceClockRate, Uint32Value base, int targetClockRate) {
		this.origin = origin;
		this.sourceClockRate = sourceClockRate;
		this.base = base;
		this.targetClockRate = targetClockRate;

		// A zero source rate would divide by zero in apply, so it is rejected here.
		if (this.sourceClockRate == 0) {
			throw new RuntimeException("Invalid source clock rate");
		}
	}

	@Override
	public long apply(long value) { // PTS or DTS from source timestamp in resolution.
		long timestamp = Timestamp33.diff(this.origin, new Timestamp33(value));
		if (this.sourceClockRate != this.targetClockRate) {
			// Calculate timestamp difference in target resolution:
			timestamp = timestamp * this.targetClockRate / this.sourceClockRate;
		}
		timestamp = Uint32Value.addOffset(this.base, timestamp).getValue();
		return timestamp;
	}
}
