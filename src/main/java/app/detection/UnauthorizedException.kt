package app.detection

/** The backend refused the device token (401 or 403). */
class UnauthorizedException : Exception("Device is not authorized")
