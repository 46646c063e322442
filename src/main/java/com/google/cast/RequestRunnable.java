/*
 * Started on the UI thread, it runs a NetworkTask for one request whose listener stores an outcome
 * status and releases the shared latch so the waiting test thread resumes. Status becomes 0 on
 * completion, -99 on cancellation, or the code given to onTaskFailed.
 */
package com.google.cast;

import java.util.concurrent.CountDownLatch;

class RequestRunnable implements Runnable {
  final CastActivityInstrumentationTestCase testCase;

  CountDownLatch latch;

  private NetworkRequest request;

  int status;

  public RequestRunnable(final CastActivityInstrumentationTestCase testCase,
      final CountDownLatch latch, final NetworkRequest networkRequest) {
    this.testCase = testCase;
    this.latch = latch;
    this.request = networkRequest;
    status = 0;
  }

  public int getStatus() {
    return status;
  }

  @Override
  public void run() {
    NetworkTask task = new NetworkTask(request);
    task.setListener(new NetworkTask.Listener() {
      @Override
      public void onTaskCancelled() {
        testCase.logger.d("onTaskCancelled");
        // -99 marks a cancelled task
        status = -99;
        latch.countDown();
      }

      @Override
      public void onTaskCompleted() {
        testCase.logger.d("onTaskCompleted");
        status = 0;
        latch.countDown();
      }

      @Override
      public void onTaskFailed(int status) {
        testCase.logger.d("onTaskFailed status=%d", status);
        // The qualifier is needed because the parameter named status shadows the field.
        RequestRunnable.this.status = status;
        latch.countDown();
      }
    });

    task.execute();
  }
}
