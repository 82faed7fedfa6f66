package obdetix;

import java.util.TimerTask;

class SplashTask extends TimerTask {

    SplashTask(ObdeTixCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (this.canvas.repaintTimer != null) {
            this.canvas.checkSplashTimer();
        }

    }

    private final ObdeTixCanvas canvas;
}
