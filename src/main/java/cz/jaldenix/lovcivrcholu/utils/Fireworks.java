/*
 * Draws one frame of a fireworks animation over a splash background and a centred app logo. The
 * rocket array is built lazily on the first draw after construction or reshape, sized to the
 * current width and height. Each frame may relaunch sleeping rockets with randomised energy, patch
 * count and patch length, then asks every rocket to draw itself.
 */
package cz.jaldenix.lovcivrcholu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cz.jaldenix.lovcivrcholu.R;

class Fireworks {

    /**
     * Null until the first doDraw calls createRockets, and rebuilt on the draw after each reshape.
     */
    private transient Rocket[] rocket;
    /**
     * MaxRocketNumber sets the array length at creation and the loop bounds in doDraw, so it must
     * not change between them.
     */
    public int MaxRocketNumber = 12;
    public int MaxRocketExplosionEnergy = 1250;
    public int MaxRocketPatchNumber = 90;
    public int MaxRocketPatchLength = 78;
    public int Gravity = 400;

    private transient boolean rocketsCreated = false;
    private int width;
    private int height;

    private Context context;
    private Bitmap lovci_logo;
    private Bitmap lovci_background;

     Fireworks(int width, int height, Context context) {
        this.width = width;
        this.height = height;
        this.context = context;
        // Both bitmaps are decoded once here and reused on every frame.
        lovci_logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        lovci_background = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_image);
    }

    void createRockets() {
        rocketsCreated = true;

        Rocket[] rockets = new Rocket[MaxRocketNumber];
        for (int i = 0; i < MaxRocketNumber; i++) {
            rockets[i] = new Rocket(width, height, Gravity);
        }
        rocket = rockets;
    }

    /**
     * Only marks the rockets stale; the next doDraw rebuilds them with the new size.
     */
    public synchronized void reshape(int w, int h) {
        width = w;
        height = h;
        rocketsCreated = false;
    }

    public void doDraw(Canvas canvas, Paint paint) {
        if (canvas == null) return;
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(lovci_background, null, new Rect(0,0,width, height), null);
        // The logo is scaled into a fixed 500-by-500 box centred on the view; for example, a width
        // of 1080 gives left 290 and right 790.
        canvas.drawBitmap(lovci_logo, null, new Rect(width/2 - 250,height/2 - 250, width/2 + 250, height/2 + 250), null);

        if (!rocketsCreated) createRockets();
        if (!rocketsCreated) return;

        boolean allSleep = true;
        for (int i = 0; i < MaxRocketNumber; i++)
            allSleep = allSleep && rocket[i].sleep;

        for (int i = 0; i < MaxRocketNumber; i++) {
            // Each value falls between about a quarter of the maximum and the full maximum. With
            // 1250, integer division gives 312, so energy ranges from 313 to 1250, and by the same
            // sum the patch number ranges from 23 to 90 and the length from 20 to 78.
            int rocketExplosionEnergy = (int) (MaxRocketExplosionEnergy
                    * Math.random() * 3.0 / 4.0 + MaxRocketExplosionEnergy / 4 + 1);
            int rocketPatchNumber = (int) (MaxRocketPatchNumber * Math.random() * 3.0 / 4.0 + MaxRocketPatchNumber / 4 + 1);
            int rocketPatchLength = (int) (MaxRocketPatchLength * Math.random() * 3.0 / 4.0 + MaxRocketPatchLength / 4 + 1);
            long seed = (long) (Math.random() * 10000);
            Rocket aRocket = rocket[i];
            // a sleeping rocket is relaunched at random
            if (aRocket.sleep
                    && Math.random() * MaxRocketNumber * rocketPatchLength < 2) {
                // The relaunch chance per frame is 2 / (MaxRocketNumber * length), for example 2 /
                // (12 * 20), under 1%, so rockets with longer patches relaunch less often.
                aRocket.init(rocketExplosionEnergy, rocketPatchNumber,
                        rocketPatchLength, seed);
                aRocket.start();
            }
            if (rocketsCreated)
                aRocket.doDraw(canvas, paint);
        }
    }
}
