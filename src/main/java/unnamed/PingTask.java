/*
 * Sends one ping through the device's pinger, updates the device state from the result, and then
 * schedules itself again on the device's executor after its interval.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public class PingTask implements Runnable {

	Long intervalMillis;
	String messageType;
	String messageBody;
	final NimbusDevice device;

	public PingTask(NimbusDevice device, String type, String body,
			Long intervalMillis) {
		this.device = device;
		this.intervalMillis = NimbusDevice.pingInterval;
		this.messageType = type;
		this.messageBody = body;
		this.intervalMillis = intervalMillis;
	}

	@Override
	public void run() {

		AppLog.debug("RP-NimbusDevice", "runDevicePinger start ");
		
		device.pinger.post(messageType, messageBody);

		// A -1 status sets state 1 only when addFailedConnections(1) returns 3. Any other status
		// clears failed connections and sets state 3.
		if ((device.pinger.getLastStatus() == -1)) {
			if (device.addFailedConnections(1) == 3) {
				if (device.getState2() != 1) {
					device.setState(1);
				}

			}

		} else {

			device.resetFailedConnections();
			if (device.getState2() != 3) {
				device.setState(3);
			}

		}
		AppLog.debug("RP-NimbusDevice", "runDevicePinger end");

		// Storing the new future in device.pingFuture lets stopPingDevice cancel the next run. The
		// task is rescheduled whatever the ping result was.
		device.pingFuture = device.scheduleTaskExecutor.schedule(device.pingTask,
				intervalMillis, TimeUnit.MILLISECONDS);

	}

}
