/*
 * Wraps a lambda so that it can be registered as a LiveData Observer. Each onChanged value is
 * passed straight to the lambda. Equality and hash code come from the wrapped function, so two
 * wrappers around the same lambda match wherever observers are compared with equals.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

internal class CircleLiveHostObserver(private val function: (Any?) -> kotlin.Unit) : Observer<Any?>,
    FunctionAdapter {
    override val functionDelegate: Function<*>
        get() = function

    override fun onChanged(t: Any?) {
        function.invoke(t)
    }

    override fun equals(other: Any?): Boolean {
        val thisFun = functionDelegate
        // Only objects that are both an Observer and a FunctionAdapter can match, and then only
        // when their delegates are equal. Anything else is unequal, even a plain Observer around
        // the same lambda.
        if (other is Observer<*> && other is FunctionAdapter) {
            return (thisFun == other.functionDelegate)
        }
        return false
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

}
