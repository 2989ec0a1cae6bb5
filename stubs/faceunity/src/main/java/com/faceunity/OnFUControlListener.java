// Stand-in for FaceUnity (not served on Maven Central): the beauty settings that a renderer takes.
package com.faceunity;

public interface OnFUControlListener {
    void setBeautificationOn(boolean on);

    void onFilterNameSelected(String filterName);

    void onFilterLevelSelected(float level);

    void onBlurLevelSelected(float level);

    void onColorLevelSelected(float level);

    void onRedLevelSelected(float level);

    void onEyeBrightSelected(float level);

    void onToothWhitenSelected(float level);

    void setRemovePouchStrength(float strength);

    void setRemoveNasolabialFoldsStrength(float strength);

    void onCheekThinningSelected(float level);

    void onCheekVSelected(float level);

    void onCheekNarrowSelected(float level);

    void onCheekSmallSelected(float level);

    void onEyeEnlargeSelected(float level);

    void onIntensityChinSelected(float level);

    void onIntensityForeheadSelected(float level);

    void onIntensityNoseSelected(float level);

    void onIntensityMouthSelected(float level);

    void setCanthusIntensity(float intensity);

    void setEyeSpaceIntensity(float intensity);

    void setEyeRotateIntensity(float intensity);

    void setLongNoseIntensity(float intensity);

    void setPhiltrumIntensity(float intensity);

    void setSmileIntensity(float intensity);
}
