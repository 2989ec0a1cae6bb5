// Stand-in for FaceUnity (not served on Maven Central): the chosen beauty values, by the id of their seek bar, and the chosen filter with its level.
package com.faceunity.fulivedemo.entity;

import java.util.HashMap;
import java.util.Map;

public class BeautyParameterModel {
    private static final Map<Integer, Float> values = new HashMap<>();

    public static FilterEnum sFilter = FilterEnum.origin;
    /** Level of each filter, keyed "FilterLevel_" + its name. */
    public static Map<String, Float> sFilterLevel = new HashMap<>();

    private BeautyParameterModel() {
    }

    /** The value set for the seek bar {@code id}; 0 until one is set. */
    public static float getValue(int id) {
        Float value = values.get(id);
        return value == null ? 0f : value;
    }

    public static void setValue(int id, float value) {
        values.put(id, value);
    }
}
