/*
 * Copies a CheckUpdateBean's content and version into two text views of the version-update dialog.
 * A dirty mask records pending work: setBean sets bit 0x1 and invalidateAll sets bit 0x2, and each
 * then requests a rebind. executeBindings later reads and clears the mask under the instance lock,
 * and it pushes text only when either bit is set. The constructor calls invalidateAll, so the
 * first pass always runs even if no bean is ever given.
 */
package com.meldavan.container.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.meldavan.container.R;
import com.meldavan.container.bean.CheckUpdateBean;

public class DialogVersionsUpdateBindingImpl extends DialogVersionsUpdateBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 0, 1 and 2 are not listed here, but the constructor still reads them from the
        // bindings array and clears their tags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.popupTop, 3);
        sViewsWithIds.put(R.id.remainView, 4);
        sViewsWithIds.put(R.id.layoutDismiss, 5);
        sViewsWithIds.put(R.id.dismiss, 6);
        sViewsWithIds.put(R.id.contentView, 7);
        sViewsWithIds.put(R.id.update, 8);
        sViewsWithIds.put(R.id.exit, 9);
        sViewsWithIds.put(R.id.txtDismiss, 10);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView2;

    public DialogVersionsUpdateBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 is the size of the bindings array, one slot for each index from 0 to 10 used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private DialogVersionsUpdateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 as the local field count because no observable fields are watched. Each view
        // comes from its slot; for example, contentView is taken from slot 7, matching the
        // R.id.contentView entry.
        super(bindingComponent, root, 0
            , (androidx.core.widget.NestedScrollView) bindings[7]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ImageView) bindings[3]
            , (android.view.View) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[8]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag the view carried from the layout once it has been taken from the bindings
        // array.
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.textView55.setTag(null);
        // Records this binding on the root view, so a later bind on the same root can find it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs the mask, dropping any pending 0x1 bit.
                // executeBindings treats either bit the same way.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from a setter or invalidate until the next executeBindings clears the mask.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the generated id of the "bean" variable
        if (1 == variableId) {
            setBean((CheckUpdateBean) variable);
        }
        else {
            // Any other id returns false, which tells the caller the variable does not belong to
            // this layout.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBean(@Nullable CheckUpdateBean Bean) {
        this.mBean = Bean;
        synchronized(this) {
            // The bean reference is stored outside the lock, but the dirty bit is set inside it,
            // so executeBindings sees it when it snapshots the mask.
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of property id 1, the same id setVariable maps to the bean.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking the mask and clearing it in one locked step means a setBean arriving mid-pass
            // sets a fresh bit and triggers another pass, so the change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String beanVersionText = null;
        java.lang.String beanContent = null;
        com.meldavan.container.bean.CheckUpdateBean bean = mBean;

        // 0x3 covers both bits. For example, after setBean the mask is 0x1, and 0x1 & 0x3 = 1, so
        // the values are recomputed.
        if ((dirtyFlags & 0x3L) != 0) {

                java.lang.String beanVersion = null;

                // With a null bean both reads are skipped. Java string concatenation then turns
                // the null version into "null" followed by the suffix, while content stays null.
                if (bean != null) {
                    // read bean.content
                    beanContent = bean.getContent();
                    // read bean.version
                    beanVersion = bean.getVersion();
                }

                // read bean.version + "版本"
                beanVersionText = beanVersion + "版本";
        }
        // Uses the same test as above, so the views are written only when the values were just
        // recomputed.
        if ((dirtyFlags & 0x3L) != 0) {

            // Content goes to the untyped view in slot 2, and the composed version text goes to
            // textView55.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, beanContent);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView55, beanVersionText);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bean
        flag 1 (0x2L): null
    flag mapping end*/
}
