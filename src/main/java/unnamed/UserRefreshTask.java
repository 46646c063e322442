package unnamed;

/**
 * Renews the signed-in cloud user's token on the users server, in the background.
 */
class UserRefreshTask implements Runnable {
    final CloudDevice device;

    UserRefreshTask(CloudDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        if (device.mAuthHelper != null && device.getType() == 8) {
            device.mAuthHelper.refreshUserToken(device.getManager(), device.mHttpSession, CloudDevice.buildServerUrl(3), "/v1");
        }
    }
}
