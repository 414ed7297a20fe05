// Stands for the module mapper the data binding compiler generates for the two binding layouts.
package uy.ixtera.multimedios;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import uy.ixtera.multimedios.databinding.DialogConfirmPurchaseBindingImpl;
import uy.ixtera.multimedios.databinding.DialogErrorMessageBindingImpl;

/**
 * Turns a root view inflated from dialog_confirm_purchase or dialog_error_message into its binding
 * class, checking the tag that data binding writes on a binding layout's root view. The reverse
 * lookup maps a tag back to its layout id.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final String TAG_DIALOG_CONFIRM_PURCHASE = "layout/dialog_confirm_purchase_0";
    private static final String TAG_DIALOG_ERROR_MESSAGE = "layout/dialog_error_message_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For any other layout it returns null, so the merged mapper can ask the other mappers
        // added to it.
        if (layoutId != R.layout.dialog_confirm_purchase && layoutId != R.layout.dialog_error_message) {
            return null;
        }
        Object tag = view.getTag();
        // A view without a tag was not inflated from a binding layout.
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutId == R.layout.dialog_confirm_purchase) {
            // The layout id and the tag must agree; a mismatch throws instead of binding the wrong
            // class.
            if (TAG_DIALOG_CONFIRM_PURCHASE.equals(tag)) {
                return new DialogConfirmPurchaseBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for dialog_confirm_purchase is invalid. Received: " + tag);
        }
        // Here layoutId can only be dialog_error_message, since the first check let through just
        // the two layouts.
        if (TAG_DIALOG_ERROR_MESSAGE.equals(tag)) {
            return new DialogErrorMessageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_error_message is invalid. Received: " + tag);
    }

    /**
     * Only merge layouts bind several root views; neither layout is one.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (TAG_DIALOG_CONFIRM_PURCHASE.equals(tag)) {
            return R.layout.dialog_confirm_purchase;
        }
        if (TAG_DIALOG_ERROR_MESSAGE.equals(tag)) {
            return R.layout.dialog_error_message;
        }
        // An unknown tag gives 0, which is not a valid resource id.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only BR._all has a name here; any other id gives null.
        return localId == BR._all ? "_all" : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // An empty list, because this mapper names no other modules' mappers.
        return new ArrayList<>(0);
    }
}
