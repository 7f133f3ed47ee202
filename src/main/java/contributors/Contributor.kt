package contributors

/** A person who adds items to a magazine, as its byline names them. */
class Contributor(val name: String)
