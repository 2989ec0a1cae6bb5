package app.ui.binding;

import android.view.View;

/**
 * Holds two edit fields and five labels. The fields take no binding expressions, so this class
 * only keeps the view references passed in by a subclass.
 */
public abstract class EditFormBinding extends androidx.databinding.ViewDataBinding {
    public final android.widget.EditText firstEdit;
    public final android.widget.EditText secondEdit;
    public final android.widget.TextView firstLabel;
    public final android.widget.TextView secondLabel;
    public final android.widget.TextView thirdLabel;
    public final android.widget.TextView fourthLabel;
    public final android.widget.TextView fifthLabel;

    public EditFormBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.EditText firstEdit
        , android.widget.EditText secondEdit
        , android.widget.TextView firstLabel
        , android.widget.TextView secondLabel
        , android.widget.TextView thirdLabel
        , android.widget.TextView fourthLabel
        , android.widget.TextView fifthLabel
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstEdit = firstEdit;
        this.secondEdit = secondEdit;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
    }

}
