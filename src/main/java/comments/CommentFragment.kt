/*
 * Drives a comment input panel: bindViews must run first, because it creates the lateinit binding,
 * fetches the CommentViewModel and installs every listener. showComment opens the panel for a
 * target, and the send button posts the trimmed text with that target to the view model. Status
 * callbacks then toggle the progress state, close the panel on success or toast on error.
 * visibilityListener is told false when the panel opens and true when it closes, and onDestroyView
 * detaches both listeners.
 */
package comments

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import commentmodel.CommentViewModel
import app.localization.Localizer
import state.CommentsStatus
import viewutil.ViewUtils
import yo.ui.view.EditTextWithBackListener

class CommentFragment : Fragment() {
    /**
     * Assigned only in bindViews; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: CommentBinding
    private var viewModel: CommentViewModel? = null
    private var commentVisible = false
    private var commentTarget: CommentNode? = null
    var visibilityListener: ((Boolean) -> Unit)? = null

    /**
     * While posting, this swallows the event without closing anything. If the panel is open, it
     * closes it and consumes the event. Otherwise it returns false so the event passes on.
     */
    private fun consumeBackPress(): Boolean {
        if (ViewUtils.isVisible(binding.progressView)) return true
        if (binding.panelView.visibility == View.VISIBLE) {
            hideComment()
            return true
        }
        return false
    }

    /**
     * For PROGRESS, this shows the spinner, hides send and disables input; any other status
     * reverses all three. SUCCESS also closes the panel.
     */
    private fun onStatusChanged(activity: FragmentActivity, status: CommentsStatus) {
        val inProgress = status == CommentsStatus.PROGRESS
        ViewUtils.setVisible(binding.progressView, inProgress)
        ViewUtils.setVisible(binding.sendButton, !inProgress)
        binding.inputField.isEnabled = !inProgress
        if (status == CommentsStatus.SUCCESS) hideComment()
        if (status == CommentsStatus.ERROR) Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
    }

    /**
     * The overlay is transparent unless the input has focus or a post is in progress.
     */
    private fun onFocusChanged(hasFocus: Boolean) {
        var color = Color.parseColor("#00000000")
        // Dim the background and intercept touches while editing or posting
        if (hasFocus || ViewUtils.isVisible(binding.progressView)) {
            color = Color.parseColor("#66000000")
            // The listener is installed here and never cleared. Once the panel is gone,
            // consumeBackPress returns false and touches pass through.
            binding.overlayView.setOnTouchListener { _, _ -> consumeBackPress() }
        }
        binding.overlayView.setBackgroundColor(color)
    }

    private fun onSendClicked(view: View) {
        val text = binding.inputField.text?.trim().toString()
        // Throws IllegalStateException if showComment was given a null target.
        viewModel?.postComment(text, checkNotNull(commentTarget))
    }

    /**
     * Clearing focus first fires onFocusChanged(false). The overlay is then forced transparent
     * even if progress is visible, so closing always removes the dimming.
     */
    fun hideComment() {
        binding.inputField.clearFocus()
        val imm = binding.inputField.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.inputField.windowToken, 0)
        binding.panelView.visibility = View.GONE
        binding.overlayView.setBackgroundColor(Color.parseColor("#00000000"))
        commentVisible = false
        visibilityListener?.invoke(true)
    }

    /**
     * requireActivity and requireParentFragment throw unless the fragment is attached under a
     * parent fragment. The view model is scoped to that parent, so it outlives this view.
     */
    fun bindViews(view: ViewGroup) {
        val activity = requireActivity()
        val vm: CommentViewModel = ViewModelProviders.of(requireParentFragment())[CommentViewModel::class.java]
        viewModel = vm
        vm.setStatusListener { status -> onStatusChanged(activity, status) }
        binding = CommentBinding(view)
        binding.inputField.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> onFocusChanged(hasFocus) }
        binding.inputField.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                // Only non-blank text enables sending: "  " disables the button and " a" enables
                // it.
                binding.sendButton.isEnabled = s.trim().length > 0
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        binding.inputField.setOnEditTextImeBackListener(object : EditTextWithBackListener.OnImeBackListener {
            override fun onImeBack(editText: EditTextWithBackListener, text: String): Boolean {
                hideComment()
                // Pressing back to close the keyboard also closes the whole panel.
                return false
            }
        })
        binding.sendButton.setOnClickListener { view2 -> onSendClicked(view2) }
        val text = binding.inputField.text
        // The initial state checks the untrimmed length, unlike the watcher above.
        binding.sendButton.isEnabled = text != null && text.isNotEmpty()
    }

    /**
     * Reads the panel's actual visibility, not the commentVisible flag.
     */
    fun isCommentVisible(): Boolean {
        return ViewUtils.isVisible(binding.panelView)
    }

    /**
     * A null or empty title hides both the title and the hint. Requesting focus before showing the
     * keyboard triggers the dimming in onFocusChanged.
     */
    fun showComment(target: CommentNode?, title: String?) {
        val context = requireContext()
        commentTarget = target
        val hasTitle = !title.isNullOrEmpty()
        ViewUtils.setVisible(binding.titleView, hasTitle)
        ViewUtils.setVisible(binding.hintView, hasTitle)
        if (hasTitle) binding.titleView.text = title
        binding.panelView.visibility = View.VISIBLE
        binding.inputField.setText("")
        binding.inputField.requestFocus()
        binding.inputField.hint = Localizer.get("Add a comment")
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.inputField, InputMethodManager.SHOW_IMPLICIT)
        commentVisible = true
        visibilityListener?.invoke(false)
    }

    /**
     * The view model outlives this view, so its listener is removed to stop callbacks into a
     * destroyed binding.
     */
    override fun onDestroyView() {
        val vm = viewModel
        if (vm != null) vm.setStatusListener(null)
        visibilityListener = null
        super.onDestroyView()
    }

    companion object {
    }
}
