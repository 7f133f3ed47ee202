package flipboard.io

/** The device's network as [NetworkService.networkStates] tells it. */
sealed class NetworkState

/** A network came up: requests can go out again. */
object ConnectedState : NetworkState()

/** The last network went away. */
object DisconnectedState : NetworkState()
