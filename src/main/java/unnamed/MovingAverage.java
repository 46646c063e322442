/*
 * Averages a fixed window of float samples held in a ring, updating a running sum on each add so
 * no loop over the window is needed. The first sample after construction or reset fills the whole
 * window, so the average starts at that value rather than near zero.
 */
package unnamed;

public class MovingAverage {
  private float[] samples;
  private float average;
  private float sum;
  private int count;
  private int head;

  public MovingAverage(int capacity) {
    samples = new float[capacity];
    reset();
  }

  private int nextIndex(int index) {
    return (index + 1 >= samples.length) ? 0 : (index + 1);
  }

  private void fill(float value) {
    for (int n = 0; n < samples.length; n++) {
      samples[n] = value;
    }
    sum = samples.length * value;
    average = value;
  }

  public float getAverage() {
    return average;
  }

  public void add(float sample) {
    if (count == 0) {
      fill(sample);
    }
    count++;
    // With capacity 4, a first sample of 8 gives sum 32. Adding 4 next replaces one 8, giving sum
    // 28 and average 7.
    sum -= samples[head];
    sum += sample;
    average = sum / samples.length;
    samples[head] = sample;
    head = nextIndex(head);
  }

  public void reset() {
    count = head = 0;
    average = sum = 0.0f;
  }

  public boolean isFull() {
    return this.count >= samples.length;
  }
}
