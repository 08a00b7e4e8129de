package yo.activity

/** An activity was started with an intent it cannot read. */
class YoActivityInputException(message: String) : Exception(message)
