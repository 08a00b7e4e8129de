package app.json

/**
 * The library's Json format, under the name that this package's extensions use.
 */
typealias Json = kotlinx.serialization.json.Json
