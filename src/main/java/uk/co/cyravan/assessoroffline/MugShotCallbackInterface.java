/*
 * Receives the Bitmap produced by a mug-shot download for a menu row.
 */
package uk.co.cyravan.assessoroffline;

import android.graphics.Bitmap;

public interface MugShotCallbackInterface {
    void setMugShot(Bitmap mugshot);
}
