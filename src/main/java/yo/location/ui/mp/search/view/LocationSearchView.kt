/*
 * Builds its widgets in code and stacks them vertically: a bar with the query field and voice
 * button, then the progress bar, the geolocation line, the hint, the status line, and the list
 * filling the rest. Typing, the search key, the voice button and focus changes become its events
 * and the keyboardVisible value. Row gestures go out through one ItemCallback. The presenter
 * drives the view through the setters. Those that change what rows show (setList,
 * setSelectedIndex, setLocation) call notifyDataSetChanged, because the adapter reads the view's
 * fields at bind time. attach must come before setItemTouchHelper, which does nothing without a
 * presenter.
 */
package yo.location.ui.mp.search.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.localization.Localizer
import rs.core.event.EventQueue
import rs.core.event.EventSignal
import rs.core.event.EventValue
import yo.location.ui.mp.search.LocationSearchPresenter
import yo.location.ui.mp.search.SearchLocationItem

/**
 * The search screen's view: a query field with a voice button, a progress bar, a status line and
 * the list of the presenter's rows. It reports what the user does through its events and shows
 * what the presenter sets.
 */
class LocationSearchView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /** A row's action button was pressed; [anchor] is where its choices pop up. */
    class SelectEvent(val item: Any, val anchor: View)

    /**
     * One set of signals shared by every row; the adapter dispatches clicks, long presses and
     * action-button presses through it.
     */
    class ItemCallback {
        val clickEvent = EventSignal<Any>()
        val selectEvent = EventSignal<SelectEvent>()
        val longPressEvent = EventSignal<SearchLocationItem>()
        val deleteEvent = EventSignal<SearchLocationItem>()
        val pinEvent = EventSignal<SearchLocationItem>()
    }

    var personalizedAdsEnabled = false
    /**
     * True from attach until release.
     */
    var isAttached = false
        private set
    val clearEvent = EventQueue()
    val textEvent = EventSignal<String>()
    val submitEvent = EventQueue()
    val voiceEvent = EventQueue()
    val refreshEvent = EventQueue()

    private val itemCallback = ItemCallback()
    /**
     * Follows the editor's focus rather than the keyboard itself; clearSearch also sets it to
     * false directly.
     */
    private val keyboardVisible = EventValue(false)
    private var presenter: LocationSearchPresenter? = null
    private var items: List<SearchLocationItem> = emptyList()
    /**
     * -1 highlights no row, since adapter positions start at 0.
     */
    private var selectedIndex = -1
    /**
     * Rows whose locationId equals this are drawn bold, like the current location.
     */
    private var locationId: String? = null
    private var ready = false
    /**
     * True only inside setQuery, so text set by the presenter is not sent back as textEvent.
     */
    private var settingText = false

    private val editor = EditText(context).apply {
        isSingleLine = true
        // The keyboard shows a search key, whose action the editor listener turns into
        // submitEvent.
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val voiceButton = Button(context).apply { text = Localizer.translate("Voice") }
    private val progress = ProgressBar(context).apply { visibility = GONE }
    private val hintView = TextView(context)
    private val statusView = TextView(context)
    private val geoView = TextView(context).apply { visibility = GONE }
    private val list = RecyclerView(context)
    private val adapter = Adapter()

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        val bar = LinearLayout(context)
        bar.addView(editor, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(voiceButton)
        addView(bar)
        addView(progress)
        addView(geoView)
        addView(hintView)
        addView(statusView)
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Skipped while setQuery writes the text; user edits reach textEvent with the
                // whole text, not the change.
                if (!settingText) textEvent.dispatch(s.toString())
            }
        })
        // The search key arrives as the action id, possibly with a null event; a hardware Enter
        // arrives as a key event, so both cases are checked.
        editor.setOnEditorActionListener { _, actionId, event ->
            val submit = actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER
            if (submit) submitEvent.dispatch()
            // Returning true consumes the action so it is not handled further; other actions pass
            // through.
            submit
        }
        editor.setOnFocusChangeListener { _, focused -> keyboardVisible.value = focused }
        voiceButton.setOnClickListener { voiceEvent.dispatch() }
    }

    fun attach(presenter: LocationSearchPresenter) {
        this.presenter = presenter
        isAttached = true
    }

    fun release() {
        // Detaching the adapter lets the list drop its rows; after release the presenter is null
        // and setItemTouchHelper does nothing.
        list.adapter = null
        presenter = null
        isAttached = false
    }

    fun keyboardVisibleLive() = keyboardVisible

    fun getSearchViewItemCallback() = itemCallback

    /** Drag and swipe reach the rows only where the presenter allows one of them. */
    fun setItemTouchHelper(helper: ItemTouchHelper) {
        val presenter = presenter ?: return
        // With neither drag nor swipe allowed the helper is never attached, so the rows keep plain
        // scrolling.
        if (presenter.dragEnabled || presenter.swipeEnabled) helper.attachToRecyclerView(list)
    }

    fun getItemCount(): Int = adapter.itemCount

    fun setVoiceEnabled(enabled: Boolean) {
        voiceButton.visibility = if (enabled) VISIBLE else GONE
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    fun setList(items: List<SearchLocationItem>) {
        this.items = items
        // New rows end any loading shown by setLoading(true).
        progress.visibility = GONE
        adapter.notifyDataSetChanged()
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        adapter.notifyDataSetChanged()
    }

    fun setSearchSelection(index: Int) {
        // Out-of-range indices, including -1 or any index into an empty list, are ignored rather
        // than passed to the list.
        if (index in items.indices) list.scrollToPosition(index)
    }

    fun scrollTo(index: Int) {
        if (index in items.indices) list.scrollToPosition(index)
    }

    fun setSelectionRange(start: Int, end: Int) {
        val length = editor.text.length
        // Both ends are clamped into the text: with five characters, (2, 9) becomes (2, 5) and
        // (-1, 3) becomes (0, 3), so the EditText never gets an out-of-range selection.
        editor.setSelection(start.coerceIn(0, length), end.coerceIn(0, length))
    }

    fun setState(state: LocationSearchPresenter.SearchState) {
        // Voice input is off only in the initial home search with geolocation; the editor is
        // marked selected only during a search.
        voiceButton.isEnabled = state != LocationSearchPresenter.SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
        editor.isSelected = state == LocationSearchPresenter.SearchState.STATE_SEARCH
    }

    fun setLocation(locationId: String?) {
        this.locationId = locationId
        adapter.notifyDataSetChanged()
    }

    fun setEditorHint(value: String) {
        editor.hint = value
    }

    fun setQuery(query: String) {
        // An equal text is left alone, which keeps the cursor where it is and sends no event.
        if (editor.text.toString() == query) return
        // Raised around setText so the watcher treats the change as coming from the presenter.
        settingText = true
        editor.setText(query)
        settingText = false
    }

    fun setSearchText(value: String) {
        statusView.text = value
        // An empty string hides the line instead of leaving a blank gap; setHint and setText do
        // the same.
        statusView.visibility = if (value.isEmpty()) GONE else VISIBLE
    }

    fun setHint(value: String) {
        hintView.text = value
        hintView.visibility = if (value.isEmpty()) GONE else VISIBLE
    }

    /** The geolocation row's text, shown above the list while there is one. */
    fun setText(value: String) {
        geoView.text = value
        geoView.visibility = if (value.isEmpty()) GONE else VISIBLE
    }

    fun clearQuery() = setQuery("")

    /**
     * Drops focus and reports the keyboard as hidden; the query text stays as it is.
     */
    fun clearSearch() {
        editor.clearFocus()
        keyboardVisible.value = false
    }

    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) VISIBLE else GONE
    }

    /**
     * Builds one row in code: a vertical title and description taking the free width, then the
     * action button.
     */
    private inner class Holder(val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        val title = TextView(context)
        val description = TextView(context)
        val action = Button(context).apply { text = "…" }

        init {
            val texts = LinearLayout(context).apply { orientation = VERTICAL }
            texts.addView(title)
            texts.addView(description)
            row.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(action)
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * Reads the view's items, so it must be told of each change through notifyDataSetChanged.
         */
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val row = LinearLayout(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            return Holder(row)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            // A row is current if it says so itself or if it matches the location set by
            // setLocation.
            val current = item.isCurrentLocation || item.locationId == locationId
            // Favorites get a star prefix; the item's title itself is unchanged.
            holder.title.text = if (item.isFavorite) "★ " + item.title else item.title
            holder.title.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
            // Home rows show the translated word instead of their description, and a null
            // description becomes an empty line.
            holder.description.text = if (item.isHome) Localizer.translate("Home") else item.description ?: ""
            holder.row.setBackgroundColor(if (position == selectedIndex) Color.LTGRAY else Color.TRANSPARENT)
            // Suggestions have no action button, so they can't raise selectEvent.
            holder.action.visibility = if (item.isSuggestion) GONE else VISIBLE
            // Listeners are set anew on every bind, since a recycled holder shows a different item
            // each time.
            holder.row.setOnClickListener { itemCallback.clickEvent.dispatch(item) }
            holder.row.setOnLongClickListener { itemCallback.longPressEvent.dispatch(item); true }
            // The pressed button itself is passed as the anchor for the choices.
            holder.action.setOnClickListener { itemCallback.selectEvent.dispatch(SelectEvent(item, it)) }
        }
    }
}
