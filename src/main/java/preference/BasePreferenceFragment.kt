/*
 * Builds a settings screen without the preference library. onCreateView makes an empty vertical
 * list inside a scroll view, and onViewCreated fills it in the order the key attributes appear in
 * the xml. Keys come from scanning every start tag of the xml resource. Each key is looked up
 * among the items of all the screen's folders. A key that matches no item, or matches an item kind
 * with no row, is skipped without error. The screen is populated before its title and items are
 * read.
 */
package preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import app.model.Element
import app.model.Index
import app.model.Toggle
import org.xmlpull.v1.XmlPullParser
import settings.SettingsScreen

/**
 * Shows a settings screen: the preference xml names the items by key, in the order they are
 * shown; each key found in the screen's folders gets a switch (a Toggle) or a choice (an Index)
 * that writes straight into the item.
 */
abstract class BasePreferenceFragment(private val preferencesXml: Int) : Fragment() {

    abstract fun getSettingsScreen(): SettingsScreen

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The list gets android.R.id.list so onViewCreated can find it again inside the scroll
        // view.
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL; id = android.R.id.list }
        return ScrollView(inflater.context).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val screen = getSettingsScreen()
        screen.populate()
        requireActivity().title = screen.getTitle()
        // Items are keyed by id; if two items share an id, associateBy keeps the last one.
        val items = screen.folders.flatMap { it.items }.associateBy { it.id }
        val list = view.findViewById<LinearLayout>(android.R.id.list)!!
        for (key in readKeys()) {
            val item = items[key] ?: continue
            val row = createRow(item) ?: continue
            // The enabled state is copied once when the row is built. A later change to the item
            // does not reach the row.
            row.isEnabled = item.enabled
            list.addView(row)
        }
    }

    private fun readKeys(): List<String> {
        val keys = ArrayList<String>()
        val parser = resources.getXml(preferencesXml)
        // Every start tag with an android:key attribute adds one key, however deeply it is nested.
        // A key is added again each time it appears, so it gets a row each time.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            parser.getAttributeValue(ANDROID_NS, "key")?.let { keys.add(it) }
        }
        parser.close()
        return keys
    }

    /**
     * Returns null for item kinds other than Toggle and Index, and onViewCreated leaves those out.
     */
    private fun createRow(item: Element): View? {
        val context = requireContext()
        return when (item) {
            is Toggle -> SwitchCompat(context).apply {
                tag = item.id
                text = item.title
                isChecked = item.flag.value
                setOnCheckedChangeListener { _, checked -> item.flag.value = checked }
            }
            is Index -> LinearLayout(context).apply {
                tag = item.id
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { text = item.title })
                val keys = item.entries.keys.toList()
                val spinner = Spinner(context)
                spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, item.entries.values.map { it.toString() })
                // If the current value is not among the entry keys, indexOf gives -1, and the
                // selection falls back to the first entry. The false argument sets the selection
                // without animation.
                spinner.setSelection(keys.indexOf(item.changes.value).coerceAtLeast(0), false)
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // The position maps back to a key through the list taken from the same map
                        // that supplied the labels, so label n and key n belong to the same entry.
                        item.changes.value = keys[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                spinner.isEnabled = item.enabled
                addView(spinner)
            }
            else -> null
        }
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
