package core

/** The edition of the app: the free one, or the unlimited one that is sold. */
enum class LicenseType {
    FREE,
    UNLIMITED
}
