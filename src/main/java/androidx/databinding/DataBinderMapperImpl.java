// Stands for the mapper the data binding compiler generates; DataBindingUtil's static initializer instantiates it.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new uy.ixtera.multimedios.DataBinderMapperImpl());
    }
}
