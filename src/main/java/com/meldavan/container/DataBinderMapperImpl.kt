/*
 * Maps one layout, dialog_versions_update, to its generated binding; every other layout id and tag
 * gets null or 0 here and is left to other mappers, such as the base-adapters mapper that
 * collectDependencies lists.
 */
package com.meldavan.container

import android.view.View
import androidx.databinding.DataBinderMapper
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.meldavan.container.databinding.DialogVersionsUpdateBindingImpl

/** The app's binding mapper, as the data-binding compiler would generate it. */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? {
        if (layoutId != R.layout.dialog_versions_update) return null
        // require throws IllegalArgumentException if the inflated root does not carry the expected
        // tag, so a binding is never built on the wrong view.
        require(view.tag == ROOT_TAG) { "The tag for dialog_versions_update is invalid. Received: ${view.tag}" }
        return DialogVersionsUpdateBindingImpl(component, view)
    }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? =
        null

    override fun getLayoutId(tag: String?): Int = if (tag == ROOT_TAG) R.layout.dialog_versions_update else 0

    /**
     * Binding variable id 1 is named "bean"; any other id has no name here.
     */
    override fun convertBrIdToString(localId: Int): String? = if (localId == 1) "bean" else null

    override fun collectDependencies(): List<DataBinderMapper> =
        listOf(androidx.databinding.library.baseAdapters.DataBinderMapperImpl())

    private companion object {
        const val ROOT_TAG = "layout/dialog_versions_update_0"
    }
}
