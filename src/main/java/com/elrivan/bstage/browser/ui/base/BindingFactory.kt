/*
 * Makes a binding of the class that a BaseBindingFragment / BaseBindingActivity subclass names as
 * its type argument, through that class's static inflate(LayoutInflater, ViewGroup, boolean), or,
 * when it has none, by inflating the layout and calling its static bind(View).
 */
package com.elrivan.bstage.browser.ui.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType

internal object BindingFactory {

    fun <B : ViewBinding> create(owner: Any, base: Class<*>, inflater: LayoutInflater, parent: ViewGroup?, layoutId: Int): B {
        val bindingClass = bindingClass(owner.javaClass, base)
        val binding = try {
            try {
                bindingClass.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                    .invoke(null, inflater, parent, false)
            } catch (e: NoSuchMethodException) {
                bindingClass.getMethod("bind", View::class.java)
                    .invoke(null, inflater.inflate(layoutId, parent, false))
            }
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        @Suppress("UNCHECKED_CAST")
        return binding as B
    }

    /** The type argument that [type] or one of its superclasses gives to [base]. */
    private fun bindingClass(type: Class<*>, base: Class<*>): Class<*> {
        var current: Class<*>? = type
        while (current != null) {
            val superType = current.genericSuperclass
            if (superType is ParameterizedType && superType.rawType == base) {
                return superType.actualTypeArguments[0] as Class<*>
            }
            current = current.superclass
        }
        throw IllegalStateException("${type.name} names no binding class for ${base.simpleName}")
    }
}
