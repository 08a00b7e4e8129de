package app.preferences

import org.xmlpull.v1.XmlPullParser

/** Where an XML document is read from. */
interface XmlLocator {
    fun openParser(): XmlPullParser
}
