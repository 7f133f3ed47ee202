package flipboard.service

/** The user's home holds as many sections as it can: one must go before another is added. */
class MaximumBoardsException(message: String? = null) : Exception(message)
