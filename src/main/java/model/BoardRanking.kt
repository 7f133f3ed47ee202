package model

/**
 * How a board orders its articles: for the user, or newest first. The names are the server's.
 */
enum class BoardRanking {
    personalized,
    age
}
