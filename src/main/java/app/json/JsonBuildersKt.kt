/*
 * Creates a Json by running builderAction on a builder seeded from another instance.
 */
package app.json

public fun Json(from: Json = Json.Default, builderAction: JsonBuilder.() -> Unit): Json {
    val builder = JsonBuilder(from)
    builder.builderAction()
    return JsonImpl(builder.build(), builder.serializersModule)
}
