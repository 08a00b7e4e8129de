package app.preferences

import android.content.Context
import org.xmlpull.v1.XmlPullParser

/** An XML resource of the app (res/xml). */
class XmlResourceLocator(private val context: Context, private val resId: Int) : XmlLocator {
    override fun openParser(): XmlPullParser = context.resources.getXml(resId)
}
