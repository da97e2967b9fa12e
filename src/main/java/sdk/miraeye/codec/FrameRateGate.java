/*
 * Limits calls to about frameRate per wall-clock second: each second is cut into frameRate slots,
 * and shouldEmit is true only for the first call in a new slot or a new second.
 */
package sdk.miraeye.codec;

class FrameRateGate {
    private int frameRate = 0;
    private int lastDivision = -1;
    private int lastSecond = -1;

    FrameRateGate(int frameRate) {
        this.frameRate = frameRate;
    }

    boolean shouldEmit() {
        long milliseconds = System.currentTimeMillis();
        int seconds = (int) (milliseconds / 1000);
        int time = (int) (milliseconds % 1000);
        int division = scaleToFrame(time);

        final boolean emit;
        if (seconds != lastSecond) {
            lastSecond = seconds;
            emit = true;
            lastDivision = division;
        } else if (division == lastDivision) {
            emit = false;
        } else {
            emit = true;
            lastDivision = division;
        }

        return emit;
    }

    private int scaleToFrame(int time) {
        // Example: frameRate 20 gives 50 ms slots, so calls at 10 and 40 ms into a second share
        // slot 0, and the second call is refused.
        return (frameRate * time) / 1000;
    }
}
