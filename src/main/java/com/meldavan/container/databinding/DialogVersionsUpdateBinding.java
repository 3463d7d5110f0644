/*
 * Holds the views of the version-update dialog layout and one bindable CheckUpdateBean, and leaves
 * applying that bean to a subclass through setBean. The views are assigned once, in the
 * constructor. The static inflate and bind factories all reach ViewDataBinding with the
 * dialog_versions_update layout. The overloads that take no component pass DataBindingUtil's
 * default component. Callers use inflate to build a fresh view tree and bind to wrap a tree that
 * is already inflated.
 */
package com.meldavan.container.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.meldavan.container.R;
import com.meldavan.container.bean.CheckUpdateBean;

public abstract class DialogVersionsUpdateBinding extends ViewDataBinding {

    @NonNull
    public final NestedScrollView contentView;
    @NonNull
    public final ImageView dismiss;
    @NonNull
    public final TextView exit;
    @NonNull
    public final LinearLayout layoutDismiss;
    @NonNull
    public final ImageView popupTop;
    @NonNull
    public final View remainView;
    @NonNull
    public final TextView textView55;
    @NonNull
    public final TextView txtDismiss;
    @NonNull
    public final TextView update;
    /**
     * Written only through the subclass's setBean; getBean returns whatever was last set, which is
     * null until the first call.
     */
    @Bindable
    protected CheckUpdateBean mBean;

    /**
     * The base constructor must run before the view fields are assigned. _localFieldCount tells
     * the base class how many observable fields it tracks.
     */
    protected DialogVersionsUpdateBinding(Object _bindingComponent, View _root, int _localFieldCount
            , NestedScrollView contentView, ImageView dismiss, TextView exit, LinearLayout layoutDismiss
            , ImageView popupTop, View remainView, TextView textView55, TextView txtDismiss
            , TextView update) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentView = contentView;
        this.dismiss = dismiss;
        this.exit = exit;
        this.layoutDismiss = layoutDismiss;
        this.popupTop = popupTop;
        this.remainView = remainView;
        this.textView55 = textView55;
        this.txtDismiss = txtDismiss;
        this.update = update;
    }

    /**
     * The implementation stores the bean and schedules a rebind, so the text views change on the
     * next binding pass, not during this call.
     */
    public abstract void setBean(@Nullable CheckUpdateBean bean);

    public CheckUpdateBean getBean() {
        return mBean;
    }

    @NonNull
    public static DialogVersionsUpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root
            , boolean attachToRoot) {
        // If attachToRoot is true, the inflated dialog root is added to root. root may be null, in
        // which case attachToRoot has no parent to attach to.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogVersionsUpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root
            , boolean attachToRoot, @Nullable Object component) {
        // The type argument makes inflateInternal's result come back already typed as this
        // binding, so no cast is needed here.
        return ViewDataBinding.<DialogVersionsUpdateBinding>inflateInternal(inflater
                , R.layout.dialog_versions_update, root, attachToRoot, component);
    }

    @NonNull
    public static DialogVersionsUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogVersionsUpdateBinding inflate(@NonNull LayoutInflater inflater
            , @Nullable Object component) {
        // Inflates with no parent and no attachment, so the caller must place the returned root
        // view itself.
        return ViewDataBinding.<DialogVersionsUpdateBinding>inflateInternal(inflater
                , R.layout.dialog_versions_update, null, false, component);
    }

    public static DialogVersionsUpdateBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DialogVersionsUpdateBinding bind(@NonNull View view
            , @Nullable Object component) {
        // The base bind looks up the binding for this view and layout id. The cast assumes the
        // view was inflated from dialog_versions_update.
        return (DialogVersionsUpdateBinding)bind(component, view, R.layout.dialog_versions_update);
    }
}
