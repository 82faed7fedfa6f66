/*
 * On each timer tick, asks the canvas to check its game timer, but only while its watchdog timer
 * is set.
 */
package obdetix;

import java.util.TimerTask;

class WatchdogTask extends TimerTask {

    WatchdogTask(ObdeTixCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (this.canvas.watchdogTimer != null) {
            this.canvas.checkGameTimer();
        }

    }

    private final ObdeTixCanvas canvas;
}
