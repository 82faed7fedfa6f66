/*
 * Timer task that forwards each tick to the canvas's onTimerTick, only while its watchdogTimer
 * field is non-null.
 */
package obdetix;

import java.util.TimerTask;

class RepaintTask extends TimerTask {

    RepaintTask(ObdeTixCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (this.canvas.watchdogTimer != null) {
            this.canvas.onTimerTick();
        }

    }

    /**
     * Fixed at construction; run reads this canvas's fields on the timer's thread.
     */
    private final ObdeTixCanvas canvas;
}
