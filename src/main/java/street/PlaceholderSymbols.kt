package street

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.SpriteTree

/**
 * Placeholder art for the street's vehicles while no sprite tree of the landscape is loaded (no
 * vehicle art ships): each symbol is a plain grey body with the parts that its class shows, hides
 * or tints, one solid shape each (yellow lights, black checkers, red bodies of the variants).
 */
object PlaceholderSymbols {
    private val symbols = mapOf(
        "HeadLight" to emptyList(),
        "TaxiSymbol" to listOf("taxi_light", "checkers"),
        "MustangSymbol" to listOf("sport", "coupe"),
        "SedanSymbol" to listOf("sedan0", "sedan1"),
        "VanSymbol" to listOf("van0", "van1", "van2"),
        "PickupSymbol" to listOf("load"),
        // The bus tints its kids through "kids" and shows them through "cabin/kids".
        "SchoolBusSymbol" to (1..7).flatMap { listOf("cabin/kids/k$it", "kids/k$it") },
    )

    val spriteTree: SpriteTree by lazy {
        val library = Container()
        for ((name, parts) in symbols) {
            val symbol = Container()
            symbol.name = name
            symbol.addChild(shape("body", if (name == "HeadLight") 0xffffcc else 0x888888))
            for (path in parts) addPart(symbol, path.split("/"))
            library.addChild(symbol)
        }
        SpriteTree(library)
    }

    private fun addPart(holder: Container, path: List<String>) {
        if (path.size == 1) {
            holder.addChild(shape(path[0], if (path[0].contains("light")) 0xffcc00 else if (path[0] == "checkers") 0x000000 else 0xcc3333))
            return
        }
        val group = holder.getChildByName(path[0]) as? Container ?: Container().also { it.name = path[0]; holder.addChild(it) }
        addPart(group, path.drop(1))
    }

    private fun shape(name: String, color: Int): ColorRect {
        val shape = ColorRect()
        shape.name = name
        shape.setColor(color)
        shape.setSize(64f, 32f)
        return shape
    }
}
