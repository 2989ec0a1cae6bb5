// Stand-in for FaceUnity (not served on Maven Central): the native beauty renderer is not rebuilt; it takes the settings and hands each frame's texture back unchanged.
package com.faceunity;

import android.content.Context;

public class FURenderer implements OnFUControlListener {
    private FURenderer() {
    }

    /** Loads the renderer's library with its licence data; nothing to load here. */
    public static void initFURenderer(Context context, byte[] authPack) {
    }

    public static void destroyLibData() {
    }

    public void onSurfaceCreated() {
    }

    /** Returns the texture to show: the input one, as nothing is drawn. */
    public int onDrawFrame(int textureId, int width, int height) {
        return textureId;
    }

    public void onSurfaceDestroyed() {
    }

    public void onCameraChange(int cameraFacing, int cameraOrientation) {
    }

    /**
     * Each beauty setting is dropped here; FaceUnity's renderer applies it to the frames it draws.
     */
    @Override public void setBeautificationOn(boolean on) { }
    @Override public void onFilterNameSelected(String filterName) { }
    @Override public void onFilterLevelSelected(float level) { }
    @Override public void onBlurLevelSelected(float level) { }
    @Override public void onColorLevelSelected(float level) { }
    @Override public void onRedLevelSelected(float level) { }
    @Override public void onEyeBrightSelected(float level) { }
    @Override public void onToothWhitenSelected(float level) { }
    @Override public void setRemovePouchStrength(float strength) { }
    @Override public void setRemoveNasolabialFoldsStrength(float strength) { }
    @Override public void onCheekThinningSelected(float level) { }
    @Override public void onCheekVSelected(float level) { }
    @Override public void onCheekNarrowSelected(float level) { }
    @Override public void onCheekSmallSelected(float level) { }
    @Override public void onEyeEnlargeSelected(float level) { }
    @Override public void onIntensityChinSelected(float level) { }
    @Override public void onIntensityForeheadSelected(float level) { }
    @Override public void onIntensityNoseSelected(float level) { }
    @Override public void onIntensityMouthSelected(float level) { }
    @Override public void setCanthusIntensity(float intensity) { }
    @Override public void setEyeSpaceIntensity(float intensity) { }
    @Override public void setEyeRotateIntensity(float intensity) { }
    @Override public void setLongNoseIntensity(float intensity) { }
    @Override public void setPhiltrumIntensity(float intensity) { }
    @Override public void setSmileIntensity(float intensity) { }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * These builder methods ignore their arguments, whereas FaceUnity's builder keeps them to
         * set up the renderer it builds.
         */
        public Builder inputTextureType(int type) {
            return this;
        }

        public Builder setCameraFacing(int cameraFacing) {
            return this;
        }

        public Builder inputImageOrientation(int orientation) {
            return this;
        }

        public FURenderer build() {
            return new FURenderer();
        }
    }
}
