package app.json

import app.json.internal.SerializersModule

/**
 * Read-only view of the module held in _serializersModule.
 */
public val Json.serializersModule: SerializersModule
    get() = _serializersModule
