/*
 * Runs a NetworkRequest on the UI thread and blocks the test thread until the task reports back or
 * a timeout passes. executeRequest shares a one-count latch with a RequestRunnable, whose listener
 * sets a status and releases the latch. setUp must run first so mContext holds the application
 * context.
 */
package com.google.cast;

import android.app.Activity;
import android.content.Context;
import android.test.ActivityInstrumentationTestCase2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CastActivityInstrumentationTestCase extends
    ActivityInstrumentationTestCase2<Activity> {

  protected Context mContext;

  Logger logger = new Logger("CastActivityInstrumentationTestCase");

  public CastActivityInstrumentationTestCase() {
    super(Activity.class);
  }

  protected final int executeRequest(NetworkRequest networkRequest) {
    return executeRequest(networkRequest, 5);
  }

  protected final int executeRequest(NetworkRequest networkRequest, int timeoutInSecond) {
    CountDownLatch latch = new CountDownLatch(1);
    boolean timedOut = false;
    RequestRunnable runnable = new RequestRunnable(this, latch, networkRequest);
    try {
      this.runTestOnUiThread(runnable);
    } catch (Throwable e) {
      logger.e("AsyncTask threw unexpected throwable", e);
      fail("async task threw throwable");
    }
    try {
      logger.d("start wait");
      // await returns false if no callback released the latch in time, for example within 5
      // seconds when the one-argument overload is used.
      if (!latch.await(timeoutInSecond, TimeUnit.SECONDS)) {
        timedOut = true;
      }
      logger.d("finish wait");
    } catch (InterruptedException e) {
      logger.w("async task timed out");
      timedOut = true;
    }
    // -2 signals that no result arrived while waiting
    return timedOut ? -2
        : runnable.getStatus();
  }

  @Override
  protected void setUp() {
    mContext = getInstrumentation().getTargetContext()
        .getApplicationContext();
  }
}
