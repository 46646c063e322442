/*
 * Starts a device's scanner when run, so a Handler can delay it.
 */
package unnamed;

class ScanRunnable implements Runnable
{
    ScanRunnable( LocalDevice device )
    {
        this.device = device;
    }

    @Override
    public void run()
    {
        device.scanner.start();
    }

    final LocalDevice device;
}
