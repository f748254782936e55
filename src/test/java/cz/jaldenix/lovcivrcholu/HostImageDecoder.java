/*
 * Replaces the file-descriptor entry point of Robolectric's image decoder shadow for SDK 30 and
 * up: it reads the descriptor as a stream and hands that to the shadow's stream decoder.
 */
package cz.jaldenix.lovcivrcholu;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host part of the Android stand-in: Robolectric's image decoder has no decoder for a file
 * descriptor in the form SDK 30+ uses, so ImageView.setImageURI(file) fails (the app shows its
 * photos so). This one reads the file through the descriptor and decodes it like a stream.
 * Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class HostImageDecoder extends ShadowImageDecoder {

    /**
     * The length argument goes unused; the stream is read through a 16 KiB (16 * 1024 = 16384
     * bytes) scratch buffer, and whatever the stream path throws passes straight up.
     */
    @Implementation(minSdk = 30)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        // not closed: the descriptor belongs to the caller
        return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
