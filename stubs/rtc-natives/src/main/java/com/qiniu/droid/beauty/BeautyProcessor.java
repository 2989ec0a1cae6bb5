// Stand-in for the SDK's native beauty filter (not served): leaves the texture as it is.
package com.qiniu.droid.beauty;

import android.content.Context;

public class BeautyProcessor {
    public void init(Context context, int glEsVersion, int flags) { }

    public void release() { }

    public void setMirror(boolean mirror) { }

    public void setSize(Context context, int width, int height) { }

    /**
     * Returns the output texture, which holds the input unchanged.
     */
    public int process(int inputTexture, int width, int height, int outputTexture) {
        return outputTexture;
    }

    public void setWhiten(float whiten) { }

    public void setRedden(float redden) { }

    public void setBeautyLevel(float level) { }
}
