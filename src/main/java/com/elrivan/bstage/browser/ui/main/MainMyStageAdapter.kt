/*
 * Adds nothing to MainBaseMyStageAdapter; it passes every constructor argument straight through.
 */
package com.elrivan.bstage.browser.ui.main

import callbacks.MyStageItemCallback

class MainMyStageAdapter(
    activity: MainActivity,
    lifecycleOwner: MainActivity,
    model: MainViewModel,
    callback: MyStageItemCallback
) :
    MainBaseMyStageAdapter(activity, lifecycleOwner, model, callback)
