package com.elrivan.bstage.browser.live

/**
 * How the host's connection fares, as the live host screen reads it from its broadcast: good enough to go on
 * (HEALTHY), weak (UNSTABLE: the network banner shows), or gone (DISCONNECTED: the reconnect progress shows).
 */
enum class HealthCheckType {
    HEALTHY, UNSTABLE, DISCONNECTED
}
