/*
 * Parses the defaults in one synchronous pass when the task starts, replacing the shared defaults
 * map before signalling done.
 */
package yo.lib.mp.model

import app.preferences.XmlLocator
import org.xmlpull.v1.XmlPullParser
import rs.core.task.Task2

/**
 * Reads the remote config defaults, a map of <entry><key>k</key><value>v</value></entry>
 * elements, and makes them the defaults of every [YoRemoteConfig].
 */
class RemoteConfigLoadTask(private val locator: XmlLocator) : Task2() {
    override fun doStart() {
        YoRemoteConfig.defaults = readEntries(locator.openParser())
        done()
    }

    private fun readEntries(parser: XmlPullParser): Map<String, String> {
        val result = HashMap<String, String>()
        var key: String? = null
        var value: String? = null
        // The tag holds the innermost open element, so text is taken only while directly inside
        // key or value; each end tag clears it, which drops the whitespace between elements.
        var tag: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "entry") {
                        key = null
                        value = null
                    }
                }
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    // An entry without a key is dropped; a missing value becomes an empty string,
                    // and a repeated key keeps the last entry's value.
                    if (parser.name == "entry" && key != null) result[key] = value ?: ""
                    tag = null
                }
            }
            event = parser.next()
        }
        return result
    }
}
