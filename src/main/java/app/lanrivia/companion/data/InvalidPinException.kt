package app.lanrivia.companion.data

import java.io.IOException

/** The submitted PIN is wrong. */
class InvalidPinException : IOException("Invalid PIN")
