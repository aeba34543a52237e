/*
 * Reports an incorrect code as an IOException with a fixed message.
 */
package app.lanrivia.companion.data

import java.io.IOException

class WrongUnlockCodeException : IOException("Incorrect code")
