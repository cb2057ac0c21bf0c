/*
 * The base of the circle part's view models (their work runs in viewModelScope).
 */
package com.elrivan.bstage.browser.ui.base

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
