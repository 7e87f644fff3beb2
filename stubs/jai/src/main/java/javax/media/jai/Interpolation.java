/*
 * Stand-in for javax.media.jai.Interpolation of Java Advanced Imaging (not served by any registry).
 * The project only passes it as a rendering hint value (JAI.KEY_INTERPOLATION); a present
 * interpolation asks for a smooth (bilinear) resampling instead of nearest neighbour.
 */
package javax.media.jai;

import java.io.Serializable;

public abstract class Interpolation implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Interpolation() {
    }
}
