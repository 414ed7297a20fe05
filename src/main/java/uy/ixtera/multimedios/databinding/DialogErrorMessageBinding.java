/*
 * Binding base class for the dialog_error_message layout, holding its close button and its title
 * and hint text views as final fields. The inflate overloads differ only in the parent used and
 * whether the view is attached. Like bind, they delegate to ViewDataBinding with the layout id,
 * using DataBindingUtil's default component when none is given.
 */
package uy.ixtera.multimedios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import uy.ixtera.multimedios.R;

public abstract class DialogErrorMessageBinding extends ViewDataBinding {
    @NonNull
    public final Button errorMessageCloseBtn;
    @NonNull
    public final TextView errorMessageHintTv;
    @NonNull
    public final TextView errorMessageTitleTv;

    /**
     * Only a subclass calls this, with views it has already found; each is stored unchanged in its
     * field.
     */
    protected DialogErrorMessageBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Button errorMessageCloseBtn, TextView errorMessageHintTv, TextView errorMessageTitleTv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.errorMessageCloseBtn = errorMessageCloseBtn;
        this.errorMessageHintTv = errorMessageHintTv;
        this.errorMessageTitleTv = errorMessageTitleTv;
    }

    @NonNull
    public static DialogErrorMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DialogErrorMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates dialog_error_message under root and returns the binding created
        // for it.
        return ViewDataBinding.<DialogErrorMessageBinding>inflateInternal(inflater, R.layout.dialog_error_message, root, attachToRoot, component);
    }

    @NonNull
    public static DialogErrorMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DialogErrorMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null root and attachToRoot false leave the view without a parent, so the caller must
        // attach it.
        return ViewDataBinding.<DialogErrorMessageBinding>inflateInternal(inflater, R.layout.dialog_error_message, null, false, component);
    }

    public static DialogErrorMessageBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DialogErrorMessageBinding bind(@NonNull View view, @Nullable Object component) {
        // Meant for a view inflated from dialog_error_message; the result is cast to this binding
        // type.
        return (DialogErrorMessageBinding)bind(component, view, R.layout.dialog_error_message);
    }
}
