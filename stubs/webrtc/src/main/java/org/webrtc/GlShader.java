// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

public class GlShader {
    public GlShader(String vertexSource, String fragmentSource) { }

    /**
     * Always 0 here and never throws; WebRTC throws when the program lacks the attribute.
     */
    public int getAttribLocation(String label) { return 0; }

    public int getUniformLocation(String label) { return 0; }

    public void useProgram() { }

    public void release() { }
}
