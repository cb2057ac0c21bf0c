package com.elrivan.bstage.browser.ui.circle

/** The live's orientation (launch extra "rotationType", an ordinal; 2, Portrait, by default). */
enum class RotationType {
    None, Landscape, Portrait
}
