/*
 * Shows subscription plan cards, a coupon field and a purchase button, driven by a
 * SubscriptionsViewModel scoped to the host activity. doCreateView inflates the layout and builds
 * cards from the current state. onViewCreated starts observing, passes the fragment arguments to
 * the view model and asks it to load. Each state change refreshes the coupon and purchase button,
 * and rebuilds the cards when their count no longer matches the variants. Card and radio clicks
 * keep the checked radio and the selected card in step, and report the chosen variant through
 * onVariantSelected. The observer is removed in onDestroyView.
 */
package yo.activity.subscription

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import parcel.ParcelableMap
import app.logging.Logger as Log
import subscriptions.BillingPeriod
import subscriptions.ProductVariant
import subscriptions.SubscriptionsViewModel
import views.ViewUtils
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPickerFragment : BaseFragment() {

    init {
        setLogTag("SubscriptionPickerFragment")
    }

    /**
     * Both lists follow the order of state.variants, so index i stands for variants[i].
     * radioButtons only gets an entry for a card that has a radio, so it can be shorter than
     * variantViews.
     */
    private val radioButtons = ArrayList<View>()
    private val variantViews = ArrayList<View>()
    private lateinit var root: ViewGroup
    private lateinit var viewModel: SubscriptionsViewModel
    /**
     * Held in a field so that the same function instance passed to observeForever can later be
     * passed to removeObserver.
     */
    private val stateObserver: (SubscriptionsViewModel.ViewState) -> Unit = { s -> onStateChanged(s) }

    companion object {
        fun newInstance(intent: Intent): SubscriptionPickerFragment {
            // The intent extras become the fragment arguments, which are read for saleMode and
            // forwarded as a whole to the view model in onViewCreated.
            return SubscriptionPickerFragment().apply { arguments = intent.extras }
        }
    }

    private fun onPurchaseClick(view: View) {
        viewModel.onPurchaseClick()
    }

    private fun onCouponEditorAction(
        textView: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Returns false even after applying the coupon, so the editor's own handling of the action
        // still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyCoupon()
        }
        return false
    }

    private fun onApplyCouponClick(view: View) {
        applyCoupon()
    }

    private fun getPurchaseButton(): Button {
        return root.findViewById(R.id.button)
    }

    /**
     * Goes through view, so this returns null when the fragment has no view. getPurchaseButton
     * relies on the lateinit root instead.
     */
    private fun getCouponField(): EditText? {
        return view?.findViewById(R.id.coupon)
    }

    private fun selectVariant(variant: ProductVariant) {
        viewModel.onVariantSelected(variant)
    }

    private fun onStateChanged(state: SubscriptionsViewModel.ViewState) {
        updateCoupon()
        // The plans arrive from billing after the view is made: their cards are built then.
        if (variantViews.size != state.variants.size && !YoModel.licenseManager.canUnlockForPeople) {
            showVariants()
            selectCurrentVariant()
        }
    }

    private fun applyHighlightedTextSizes(view: View) {
        // These dimensions are already in pixels, so COMPLEX_UNIT_PX keeps setTextSize from
        // scaling them again. Duration and price share the top size, and the summary uses the
        // bottom size.
        val highlightedTopTextSize =
            resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_top_text_size)
        val highlightedBottomTextSize =
            resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_bottom_text_size)
        view.findViewById<TextView>(R.id.duration).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            highlightedTopTextSize.toFloat()
        )
        view.findViewById<TextView>(R.id.price).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            highlightedTopTextSize.toFloat()
        )
        view.findViewById<TextView>(R.id.summary).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            highlightedBottomTextSize.toFloat()
        )
    }

    /**
     * Returns false when there are no arguments or no saleMode key.
     */
    private fun isSaleMode() = arguments?.getBoolean("saleMode", false) ?: false

    override fun onBackPressed(): Boolean = false

    private fun applyCoupon() {
        YoModel.billingModel.coupon = getCouponField()?.text.toString()
        viewModel.onApplyCoupon()
    }

    private fun addVariantView(variantView: View) {
        // The click handlers capture this list and index into it, not into any later state.
        val variants = viewModel.state.value.variants
        val container = variantView.findViewById<ViewGroup>(R.id.radio_container)
        if (container != null) {
            // The first direct child of the container that is a RadioButton becomes the card's
            // radio. A card with no container or no such child adds nothing to radioButtons.
            val button = (0 until container.childCount).map { container.getChildAt(it) }.firstOrNull { it is RadioButton }
            if (button != null) {
                check(button is RadioButton)
                button.setOnClickListener { radioView ->
                    onRadioVariantClick(
                        button,
                        variants,
                        variantView,
                        radioView
                    )
                }
                radioButtons.add(button)
            }
        }
        variantView.setOnClickListener { onVariantCardClick(variantView, variants, it) }
        variantViews.add(variantView)
    }

    private fun onRadioVariantClick(
        button: View,
        variants: List<ProductVariant>,
        variantView: View,
        view: View
    ) {
        // Each radio sits in its own card rather than in one RadioGroup, so every other radio is
        // unchecked here by hand. The variant at the clicked radio's index is selected, and only
        // the owning card is marked selected.
        for ((i, b) in radioButtons.withIndex()) {
            val checked = b === button
            (b as RadioButton).isChecked = checked
            if (checked) {
                selectVariant(variants[i])
            }
        }
        for (v in variantViews) {
            v.isSelected = v === variantView
        }
    }

    private fun onVariantCardClick(
        variantView: View,
        variants: List<ProductVariant>,
        view: View
    ) {
        // The clicked card's index also decides which radio is checked. For example, clicking the
        // third card selects variants[2] and checks radioButtons[2]. If no card matches,
        // selectedRadio stays 0 and the first radio is checked.
        var selectedRadio = 0
        for ((i, v) in variantViews.withIndex()) {
            val selected = v === variantView
            v.isSelected = selected
            if (selected) {
                selectedRadio = i
            }
            if (selected) {
                selectVariant(variants[i])
            }
        }
        for ((i, b) in radioButtons.withIndex()) {
            (b as RadioButton).isChecked = selectedRadio == i
        }
    }

    private fun bindVariant(view: View, variant: ProductVariant) {
        var tv = view.findViewById<TextView>(R.id.duration)
        tv.text = variant.durationText
        tv = view.findViewById(R.id.price)
        tv.text = variant.priceText
        tv = view.findViewById(R.id.summary)
        tv.text = variant.summary
        val hasOldPrice = variant.oldPrice.isNotEmpty()
        (view.findViewById<View>(R.id.old_price) as TextView?)?.let {
            ViewUtils.setVisible(it, hasOldPrice)
            if (hasOldPrice) {
                it.text = variant.oldPrice
                it.paintFlags = it.paintFlags or 16
            }
        }
        // Re-applies the current enabled state
        view.isEnabled = view.isEnabled
    }

    private fun showVariants() {
        val variants =
            viewModel.state.value.variants
        Log.log(logTag, "showVariants: count=${variants.size}")
        // Finds the first yearly variant and gives -1 when there is none, in which case no card is
        // highlighted. Highlighting is also skipped in sale mode.
        val bestVariantIndex =
            variants.indexOfFirst { period -> period.period == BillingPeriod.YEAR }
        radioButtons.clear()
        variantViews.clear()
        val container = root.findViewById<ViewGroup>(R.id.variants)
        container.removeAllViews()
        val layoutInflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (i in variants.indices) {
            var layout = R.layout.subscription_variant_layout_with_radio
            // A single variant in sale mode uses the plain card layout instead of the radio
            // layout.
            if (isSaleMode() && variants.size == 1) {
                layout = R.layout.subscription_variant_layout
            }
            // Passing root supplies layout parameters without attaching the card. The card is then
            // added to the variants container below.
            val view = layoutInflater.inflate(layout, root, false)
            addVariantView(view)
            if (bestVariantIndex == i && !isSaleMode()) {
                applyHighlightedTextSizes(view)
            }
            container.addView(view)
        }
    }

    private fun updateCoupon() {
        // A null coupon leaves the coupon views exactly as they were.
        viewModel.state.value.let { state ->
            state.coupon?.let { coupon ->
                val visible = coupon.visible
                val couponGroup = root.findViewById<ViewGroup>(R.id.coupon_group)
                ViewUtils.setVisible(couponGroup, visible)
                val tv = root.findViewById<TextView>(R.id.apply_coupon)
                tv.text = coupon.applyButton
                (view?.findViewById<View>(R.id.coupon) as EditText?)?.hint = coupon.hint
            }
            // A null buy button hides and disables the purchase button and clears its text.
            state.buyButton.let { sale ->
                getPurchaseButton().text = sale?.text
                ViewUtils.setVisible(getPurchaseButton(), sale?.visible ?: false)
                getPurchaseButton().isEnabled = sale?.enabled ?: false
            }
        }
    }

    private fun selectCurrentVariant() {
        // Before any cards exist there is nothing to bind or click.
        if (variantViews.size == 0) return
        viewModel.state.value.let {
            val variants = it.variants
            for ((i, v) in variants.withIndex()) {
                bindVariant(variantViews[i], v)
            }
            val selectedVariant = it.selectedVariant
            // The selection is matched by billing period. A period with no matching variant gives
            // -1, and then nothing is clicked. With no selection, the first card is used.
            val requestedVariantIndex = if (selectedVariant != null) {
                variants.indexOfFirst { period -> period.period == selectedVariant }
            } else {
                // default view
                0
            }
            if (requestedVariantIndex >= 0) {
                // performClick runs the same handlers as a user tap, so the view model is told
                // about the variant.
                if (radioButtons.isNotEmpty()) {
                    (radioButtons[requestedVariantIndex] as RadioButton).performClick()
                } else {
                    variantViews[requestedVariantIndex].performClick()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment shares the view model and its state with the
        // activity and with any other fragment that asks for it the same way.
        viewModel = ViewModelProvider(
            requireActivity(),
        ).get(
            SubscriptionsViewModel::class.java
        )
    }

    override fun onDestroyView() {
        // observeForever is not tied to a lifecycle, so without this removal state changes would
        // keep reaching root after the view is gone.
        viewModel.state.removeObserver(stateObserver)
        viewModel.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observeForever(stateObserver)
        val args = arguments
        // Every argument key is copied into the map. Missing arguments give an empty map.
        viewModel.onViewCreated(ParcelableMap(args?.keySet()?.associateWith { args.get(it) } ?: emptyMap()))
        viewModel.load()
        updateCoupon()
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.subscription_picker_fragment, container, false)
        root = view as ViewGroup
        // root has to be assigned first, because getPurchaseButton reads the lateinit root.
        getPurchaseButton().setOnClickListener { onPurchaseClick(it) }
        updateCoupon()

        // When canUnlockForPeople is true, no cards are built, and onStateChanged will not build
        // them either.
        if (YoModel.licenseManager.canUnlockForPeople) {
            // no variants
        }
        else {
            showVariants()
            selectCurrentVariant()
        }

        getCouponField()?.setOnEditorActionListener { textView, actionId, keyEvent ->
            onCouponEditorAction(
                textView,
                actionId,
                keyEvent
            )
        }
        root.findViewById<TextView>(R.id.apply_coupon).setOnClickListener {
            onApplyCouponClick(
                it
            )
        }
        return root
    }
}
