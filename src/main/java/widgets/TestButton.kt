package widgets

import rs.lib.mp.gl.ui.RsButton

/** A button whose style is named by the [skinName] property, which subclasses override. */
open class TestButton : RsButton() {
    open var skinName: String = ""

    override fun getStyleName(): String? = skinName.ifEmpty { super.getStyleName() }

    override fun setStyleName(value: String?) {
        skinName = value ?: ""
    }
}
