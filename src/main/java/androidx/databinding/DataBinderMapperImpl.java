package androidx.databinding;

/**
 * The mapper DataBindingUtil loads: the app's layouts are mapped by app.binding.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Registers the app's own mapper so the merged lookup can find its layouts.
     */
    DataBinderMapperImpl() {
        addMapper(new app.binding.DataBinderMapperImpl());
    }
}
