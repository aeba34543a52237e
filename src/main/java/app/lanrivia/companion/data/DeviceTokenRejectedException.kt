package app.lanrivia.companion.data

import java.io.IOException

/** The persisted device token was rejected. */
class DeviceTokenRejectedException : IOException("Device token rejected")
