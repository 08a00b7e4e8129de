/*
 * A named node in a tree of option groups that mirrors nested JSON. Each group reads and writes
 * its own fields through doReadJson and doWriteJson, and each child receives the sub-object found
 * under its name, or null if that sub-object is absent. Subclass setters call invalidateOnChange,
 * which flushes the options manager unless the group is in the middle of a read.
 */
package yo.core.options

import app.json.upload.JsonHelper
import components.AppComponents
import geometry.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KProperty

abstract class OptionGroup(val name: String) {

    private var isReading = false

    private val children = ArrayList<OptionGroup>()

    fun addChild(child: OptionGroup) {
        children.add(child)
    }

    open protected fun doReadJson(json: JsonObject?) {
    }

    open protected fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }

    fun readJson(json: JsonObject?) {
        // isReading covers only this group's own fields. It is cleared before the children are
        // read, and each child sets its own flag.
        isReading = true
        doReadJson(json)
        isReading = false
        for (child in this.children) {
            child.readJson(JsonHelper.getObjectAtPath(json, child.name))
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Platform.mainThread().checkThread()
        doWriteJson(parent)
        val childrenSiblings: MutableMap<String, MutableMap<String, JsonElement>> = mutableMapOf()
        for (child in children) {
            // Children that share a name write into one shared map, so their fields end up merged
            // under a single key.
            childrenSiblings.getOrPut(child.name) { mutableMapOf() }
                .also { child.writeJson(it) }
        }
        for ((name, items) in childrenSiblings) {
            // A group that wrote nothing produces no empty object under its name.
            if (items.isNotEmpty()) {
                JsonHelper.putObject(parent, name, JsonObject(items))
            }
        }
    }

    protected fun  <T> invalidateOnChange(oldValue: T, newValue: T) {
        if(newValue != oldValue) invalidate()
    }

    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if(newValue != oldValue) invalidate()
    }

    fun invalidate() {
        // Without this guard, setters run by loading JSON would call flush, which throws while
        // modification is not yet allowed.
        if (isReading) return
        AppComponents.options().flush()
    }
}
