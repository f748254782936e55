/*
 * Computes each spark's position in closed form from the explosion time t = frame / patchLength,
 * as origin + velocity·t + gravity·t²/2, so no position is stored between frames. Calls must come
 * in the order init, then start, then doDraw once per frame. The same seed repeats the same place,
 * colour and sparks. Screen y grows downward, so a positive gravity pulls the sparks down.
 */
package cz.jaldenix.lovcivrcholu.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * One firework explosion of the Fireworks animation. init() picks its place, colour and sparks,
 * start() sets it off, and each doDraw() draws one frame of sparks flying out and falling under
 * gravity. After patchLength frames the rocket goes back to sleep.
 */
class Rocket {

    /**
     * True while the rocket is not exploding; Fireworks relaunches sleeping rockets.
     */
    boolean sleep = true;

    private final int width;
    private final int height;
    private final int gravity;

    private int patchLength;
    private float originX;
    private float originY;
    private float[] velocityX;
    private float[] velocityY;
    private int color;
    private int frame;

    /**
     * @param gravity downward acceleration in pixels per explosion time squared
     */
    Rocket(int width, int height, int gravity) {
        this.width = width;
        this.height = height;
        this.gravity = gravity;
    }

    /**
     * @param explosionEnergy highest spark speed, in pixels per explosion time
     * @param patchNumber     number of sparks
     * @param patchLength     number of frames the explosion lasts
     * @param seed            seed of the random place, colour and sparks
     */
    void init(int explosionEnergy, int patchNumber, int patchLength, long seed) {
        Random random = new Random(seed);
        this.patchLength = patchLength;
        // The origin lies in the middle 60% of the width and between 10% and 50% of the height, in
        // the upper part of the view.
        originX = width * (0.2f + 0.6f * random.nextFloat());
        originY = height * (0.1f + 0.4f * random.nextFloat());
        // A random hue from 0 to 359, with saturation 0.8 and full value, gives a bright colour.
        color = Color.HSVToColor(new float[]{random.nextInt(360), 0.8f, 1f});
        velocityX = new float[patchNumber];
        velocityY = new float[patchNumber];
        for (int i = 0; i < patchNumber; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // Speed falls between 10% and 50% of explosionEnergy; with explosionEnergy 400 a spark
            // moves 40 to 200 pixels, before gravity, over the whole explosion.
            double speed = explosionEnergy * (0.2 + 0.8 * random.nextDouble()) / 2;
            velocityX[i] = (float) (Math.cos(angle) * speed);
            velocityY[i] = (float) (Math.sin(angle) * speed);
        }
    }

    void start() {
        frame = 0;
        sleep = false;
    }

    /**
     * Draws each spark as a short trail from its previous to its current position, fading out
     * as the explosion ends. Uses and changes the given paint.
     */
    void doDraw(Canvas canvas, Paint paint) {
        if (sleep) return;
        // Once frame reaches patchLength the rocket sleeps without drawing, so the last frame
        // drawn is patchLength - 1.
        if (frame >= patchLength) {
            sleep = true;
            return;
        }
        float t0 = frame / (float) patchLength;
        float t1 = (frame + 1) / (float) patchLength;
        paint.setColor(color);
        // Alpha fades linearly: with patchLength 50, frame 25 gives t0 = 0.5 and alpha 127.
        paint.setAlpha((int) (255 * (1 - t0)));
        paint.setStrokeWidth(3f);
        for (int i = 0; i < velocityX.length; i++) {
            canvas.drawLine(originX + velocityX[i] * t0, originY + velocityY[i] * t0 + gravity * t0 * t0 / 2,
                    originX + velocityX[i] * t1, originY + velocityY[i] * t1 + gravity * t1 * t1 / 2, paint);
        }
        frame++;
    }
}
