/*
 * Abstract binding whose only view reference is an SVGAImageView from the SVGA player library.
 * Subclasses find that view in their layout and pass it to the constructor.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.opensource.svgaplayer.SVGAImageView;

public abstract class SvgaBaseBinding extends ViewDataBinding {

    @NonNull
    public final SVGAImageView svgaView;

    public SvgaBaseBinding(Object _bindingComponent, View _root, int _localFieldCount, SVGAImageView svgaView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.svgaView = svgaView;
    }
}
