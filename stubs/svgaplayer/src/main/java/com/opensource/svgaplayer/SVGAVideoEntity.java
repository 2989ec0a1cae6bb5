// Stand-in for the SVGA player's decoded animation (SVGAPlayer is not served on Maven Central): it holds no frames.
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
}
