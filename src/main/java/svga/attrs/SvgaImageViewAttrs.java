/*
 * Holds the attribute array for SVGAImageView and each attribute's index within it, for reading
 * styled attributes.
 */
package svga.attrs;

public final class SvgaImageViewAttrs {
    public static final int SVGAImageView_antiAlias = 0;
    public static final int SVGAImageView_autoPlay = 1;
    public static final int SVGAImageView_clearsAfterStop = 2;
    public static final int SVGAImageView_fillMode = 3;
    public static final int SVGAImageView_loopCount = 4;
    public static final int SVGAImageView_source = 5;
    /**
     * Each index constant above must match its attribute's position in this array, from antiAlias
     * at 0 to source at 5.
     */
    public static final int[] SVGAImageView = {2130903086, 2130903094, 2130903223, 2130903414, 2130903616, 2130903774};
}
