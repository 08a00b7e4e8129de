package u8

import android.view.LayoutInflater
import android.view.View

fun View.layoutInflater(): LayoutInflater = LayoutInflater.from(context)

/** A hidden view is GONE and takes no room. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** A view that is not shown is INVISIBLE and keeps its room. */
fun View.setShown(shown: Boolean) {
    visibility = if (shown) View.VISIBLE else View.INVISIBLE
}
