package app.lanrivia.companion.data

import java.io.IOException

/** The requested resource does not exist. */
class NotFoundException : IOException("Not found")
