/*
 * IOException subtype signalling too many requests, always carrying the same fixed message.
 */
package app.lanrivia.companion.data

import java.io.IOException

class RateLimitedException : IOException("Too many requests — slow down")
