// Stand-in for the SVGA player's dynamic content (SVGAPlayer is not served on Maven Central): no replacements.
package com.opensource.svgaplayer;

public class SVGADynamicEntity {
}
