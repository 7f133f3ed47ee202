package flipboard.json

/**
 * Base of the models that are read from the server's JSON (with Gson) and written back to it.
 */
abstract class ImageLoader
