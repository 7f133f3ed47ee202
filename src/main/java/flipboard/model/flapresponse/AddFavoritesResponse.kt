package flipboard.model.flapresponse

/** The carousel after sections were added to it. */
class AddFavoritesResponse : FavoritesResponse()
