// Stand-in for FaceUnity (not served on Maven Central): the colour filters, by name; only the unfiltered one is known here.
package com.faceunity.fulivedemo.entity;

import java.util.Arrays;
import java.util.List;

public enum FilterEnum {
    origin;

    public static List<FilterEnum> getFiltersByFilterType() {
        return Arrays.asList(values());
    }
}
