/*
 * Binding base class for the dialog_confirm_purchase layout, holding its views as final fields so
 * callers reach them without findViewById. All the static inflate and bind methods delegate to
 * ViewDataBinding with the layout id. The overloads without a component pass DataBindingUtil's
 * default one. A concrete subclass resolves each view and hands it to the protected constructor.
 */
package uy.ixtera.multimedios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import uy.ixtera.multimedios.R;

public abstract class DialogConfirmPurchaseBinding extends ViewDataBinding {
    @NonNull
    public final Button acceptBtn;
    @NonNull
    public final Button cancelBtn;
    @NonNull
    public final TextView cardNumberTv;
    @NonNull
    public final TextView costTv;
    @NonNull
    public final LinearLayout linearLayout3;
    @NonNull
    public final ImageView paymentMethodImgView;
    @NonNull
    public final TextView taxiIdTv;
    @NonNull
    public final TextView textView10;
    @NonNull
    public final TextView textView7;
    @NonNull
    public final TextView textView9;

    /**
     * Only a subclass calls this, passing views it has already found in the inflated layout; each
     * one is stored unchanged in its matching field.
     */
    protected DialogConfirmPurchaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Button acceptBtn, Button cancelBtn, TextView cardNumberTv, TextView costTv, LinearLayout linearLayout3,
            ImageView paymentMethodImgView, TextView taxiIdTv, TextView textView10, TextView textView7,
            TextView textView9) {
        super(_bindingComponent, _root, _localFieldCount);
        this.acceptBtn = acceptBtn;
        this.cancelBtn = cancelBtn;
        this.cardNumberTv = cardNumberTv;
        this.costTv = costTv;
        this.linearLayout3 = linearLayout3;
        this.paymentMethodImgView = paymentMethodImgView;
        this.taxiIdTv = taxiIdTv;
        this.textView10 = textView10;
        this.textView7 = textView7;
        this.textView9 = textView9;
    }

    /**
     * When attachToRoot is true the inflated view is added to root; otherwise root only supplies
     * layout parameters.
     */
    @NonNull
    public static DialogConfirmPurchaseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DialogConfirmPurchaseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<DialogConfirmPurchaseBinding>inflateInternal(inflater, R.layout.dialog_confirm_purchase, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the returned root view is detached until the caller places it.
     */
    @NonNull
    public static DialogConfirmPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DialogConfirmPurchaseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<DialogConfirmPurchaseBinding>inflateInternal(inflater, R.layout.dialog_confirm_purchase, null, false, component);
    }

    /**
     * Wraps a view already inflated from dialog_confirm_purchase instead of inflating a new one.
     */
    public static DialogConfirmPurchaseBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DialogConfirmPurchaseBinding bind(@NonNull View view, @Nullable Object component) {
        return (DialogConfirmPurchaseBinding)bind(component, view, R.layout.dialog_confirm_purchase);
    }
}
