package app.json.internal

typealias SerializersModule = kotlinx.serialization.modules.SerializersModule
