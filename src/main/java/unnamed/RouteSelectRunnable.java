/*
 * Decides what a speed-test request does. With a device chosen it starts the test at once.
 * Otherwise it shows the route picker when more than two routes exist, or selects the route at
 * index 1 when there are exactly two.
 */
package unnamed;

class RouteSelectRunnable implements Runnable {
    final ChromeController controller;

    RouteSelectRunnable(ChromeController controller) {
        this.controller = controller;
    }

    public void run() {
        if (controller.currentDevice != null) {
            controller.startSpeedTest();
            return;
        }

        if (controller.mediaRouter.getRoutes() != null && controller.mediaRouter.getRoutes().size() > 2) {
            controller.showOverlay(null, false);
        } else if (controller.mediaRouter.getRoutes() != null && controller.mediaRouter.getRoutes().size() == 2) {
            controller.onRouteSelected(controller.mediaRouter.getRoutes().get(1));
        }
    }
}
