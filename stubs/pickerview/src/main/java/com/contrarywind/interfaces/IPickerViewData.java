// Stand-in for Android-PickerView (not served on Maven Central): an item that a picker wheel shows by its text.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
