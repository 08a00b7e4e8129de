package errors

/** Thrown by a member that has no implementation on this platform. */
class NotImplementedException(message: String = "Not implemented") : RuntimeException(message)
