package client

import network.FlapService

/**
 * The app's client of the content server's coroutine API ([FlapService]), as the dependency graph
 * provides it to the screens that call the server directly.
 */
class FlapClient(val flapService: FlapService)
