package calrinor.client;

/**
 * Measures tick rate over a fixed ring buffer of the most recent timestamps.
 */
class FrequencyCalculator {

	private boolean tickValuesAny;
	
	private int tickValuesHead;
	
	private int tickValuesTail;
		
	private long tickValues[];
	
	/**
	 * Creates a new instance of the FrequencyCalculator class
	 * @param samples The number of samples to use when calculating the frequency
	 */
	public FrequencyCalculator(int samples)
	{
		this.tickValues = new long[samples];
	}
	
	/**
	 * Records a tick.
	 */
	public void tick() {
		
		// The first tick writes slot 0 without moving head, so one tick gives a count of 1.
		if(this.tickValuesAny) {
			this.tickValuesHead++;
			this.tickValuesHead %= this.tickValues.length;
			// When the buffer is full, the oldest sample is dropped by moving tail along with
			// head.
			if(this.tickValuesTail == this.tickValuesHead) {
				this.tickValuesTail++;
				this.tickValuesTail %= this.tickValues.length;
			}
		} else {
			this.tickValuesAny = true;
		}
		
		this.tickValues[this.tickValuesHead] = System.currentTimeMillis();
	}
	
	/**
	 * Gets the current frequency calculation in frequency per second.
	 * @return The current frequency calculation in frequency per second.
	 */
	public double frequency() {
		
		double frequency;
		int count = tickValuesCount();
		if(count < 2) {
			frequency = 0;
		} else {
			// N timestamps span N-1 intervals; 5 ticks over 2 seconds give 4 / 2 = 2 per second.
			double totalTicks = count - 1;
			// If both timestamps fall in the same millisecond this divides by zero and gives
			// infinity.
			double totalSeconds = (this.tickValues[this.tickValuesHead] - this.tickValues[this.tickValuesTail]) / 1000.0;
			frequency = totalTicks / totalSeconds;
		}
		
		return frequency;
	}

	/**
	 * Old timestamps stay in the array but are ignored, because the count now reads 0.
	 */
	public void reset() {
		this.tickValuesAny = false;
		this.tickValuesHead = 0;
		this.tickValuesTail = 0;
	}
	
	/**
	 * Gets the count of the stored tick values.
	 * @return The count of the stored tick values.
	 */
	private int tickValuesCount() {
		int count;
		if (!this.tickValuesAny) {
			count = 0;
		} else {
			count = this.tickValuesHead - this.tickValuesTail + 1;
			// Handles head wrapping behind tail; with length 4, head 1 and tail 2 give 0 + 4 = 4.
			if(count <= 0) {
				count += this.tickValues.length;
			}
		}
		
		return count;
	}
}
