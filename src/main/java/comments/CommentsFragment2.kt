/*
 * Runs the comment input bar by binding callbacks from two view models to the editor, send button,
 * keyboard and toasts: a comment view model shared with the parent fragment and a sign-in view
 * model shared with the activity. onCreate must run before onViewCreated(view), because that
 * method uses both lateinit view models. The comment view model's input-enabled flag reaches the
 * fragment through an observer that is added with observeForever and removed in onDestroyView.
 */
package comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import app.ui.AnimationHelper
import commentsui.R
import app.localization.Localizer
import model.CommentViewModel
import model.SignInViewModel
import signin.SignInClientFactory
import state.CommentsStatus
import state.SignInState
import app.android.BoolUtils

class CommentsFragment2 : Fragment() {
    private lateinit var rootView: View

    private lateinit var editor: EditText
    private lateinit var avatarView: ImageView
    private lateinit var sendButton: View

    private lateinit var viewModel: CommentViewModel
    private lateinit var signInViewModel: SignInViewModel
    private var inputEnabled = true

    fun onViewCreated(view: View) {
        this.rootView = view

        this.avatarView = view.findViewById(R.id.avatar)
        // Without a host activity, setup stops here, so editor, sendButton and the input observer
        // stay uninitialized.
        val hostActivity = activity ?: return

        signInViewModel.setClient(SignInClientFactory.getInstance().create(hostActivity))
        signInViewModel.setOnError { message, code -> showToast(hostActivity, message, code) }
        // Input is turned off when the callback passes true and turned on when it passes false.
        signInViewModel.setOnSignedIn { value ->
            this.setInputEnabled(!value)
        }
        signInViewModel.setOnMessage { message -> showError(message) }
        signInViewModel.setOnDismiss { onSignInDismissed() }
        signInViewModel.setOnActivityResult { intent, code -> startSignIn(intent, code) }

        viewModel.setOnSignIn { onSignInClicked() }

        viewModel.setOnSignUp { onSignUpClicked() }
        viewModel.setOnToast { state -> showStateToast(hostActivity, state) }
        viewModel.setOnStatus { status -> updateStatus(status) }

        sendButton = view.findViewById(R.id.send)
        sendButton.setOnClickListener { onSendClicked() }
        // Starts disabled because the editor starts empty; the text watcher below turns it on.
        sendButton.isEnabled = false
        editor = view.findViewById(R.id.editor) as EditText
        editor.hint = Localizer.translate("Add a comment")
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s ?: return
                // Whitespace-only text such as "  " trims to length 0 and disables send, while "
                // hi " enables it.
                sendButton.isEnabled = s.trim().length > 0
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // observeForever is not bound to a lifecycle, which is why onDestroyView removes this same
        // observer instance.
        viewModel.inputEnabledState().observeForever(booleanObserver)
    }

    private val booleanObserver: (Boolean?) -> Unit = { value ->
        this.applySendEnabled(value)
    }

    /**
     * Send needs both the flag and non-blank text: enabled with "ok" gives true, enabled with ""
     * gives false, and disabled always gives false.
     */
    fun setInputEnabled(enabled: Boolean) {
        val sendEnabled = enabled && editor.text.trim().length > 0
        sendButton.isEnabled = sendEnabled
        editor.isEnabled = enabled

        this.inputEnabled = enabled
    }

    private fun updateStatus(status: CommentsStatus) {
        // PROGRESS locks the editor while a send runs. ERROR unlocks it but keeps the text for a
        // retry. Every other status counts as success and clears both text and focus.
        when (status) {
            CommentsStatus.PROGRESS -> editor.isEnabled = false
            CommentsStatus.ERROR -> editor.isEnabled = true
            else -> {
                editor.isEnabled = true
                editor.text.clear()
                editor.clearFocus()
            }
        }
    }

    private fun sendComment() {
        // Blank input sends nothing and leaves the keyboard open; otherwise the keyboard is hidden
        // before the trimmed text goes to the view model.
        val str = editor.text.trim().toString()
        if (str.length > 0) {
            this.hideKeyboard()
            viewModel.sendComment(str)
        }
    }

    private fun setupEditorActions() {
        editor.requestFocus()

        showKeyboard()

        editor.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendComment()
            }
            false
        }
    }

    /**
     * Runs when the fade-in ends: send is re-enabled, and the editor takes focus with the keyboard
     * shown and the IME send action wired.
     */
    private fun onSendFinished(state: Any?) {
        sendButton.isEnabled = true
        this.setupEditorActions()
    }

    private fun onSendStarted(state: Any?) {
        sendButton.isEnabled = false
    }

    private fun applySendEnabled(value: Boolean?) {
        if (value != null) {
            this.setInputEnabled(value)
        }
    }

    private fun onSignUpClicked() {
        signInViewModel.onSignUp()
    }

    private fun onSignInClicked() {
        signInViewModel.onSignIn()
    }

    private fun startSignIn(intent: Intent, i: Int) {
        this.startActivityForResult(intent, i)
    }

    private fun onSignInDismissed() {
        viewModel.onSignInDismissed()
    }

    private fun showError(message: String?) {
        if (message != null) {
            viewModel.onError(message)
        }
    }

    private fun showStateToast(activity: FragmentActivity, state: SignInState) {
        // isLong becomes the int duration that Toast expects, where LENGTH_SHORT is 0 and
        // LENGTH_LONG is 1.
        Toast.makeText(activity, state.message, BoolUtils.boolToInt(state.isLong)).show()
    }

    private fun showToast(activity: FragmentActivity, message: String, duration: Int) {
        Toast.makeText(activity, message, duration).show()
    }

    private fun onSendClicked() {
        // A hidden editor is revealed first; the comment is sent only when it is already shown
        if (editor.visibility == View.GONE) {
            // While the fade-in runs, onSendStarted keeps the send button disabled, and
            // onSendFinished re-enables it.
            val helper = AnimationHelper(editor)
            helper.startEvent.add { state: Any? -> onSendStarted(state) }
            helper.endEvent.add { state: Any? -> onSendFinished(state) }
            helper.fadeIn()
            return
        }
        this.sendComment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        val parent = requireParentFragment()
        // Scoping to the parent fragment shares this view model with the parent;
        // requireParentFragment and requireActivity throw if there is no parent or host.
        viewModel = ViewModelProviders.of(parent).get(CommentViewModel::class.java)
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
    }

    override fun onDestroyView() {
        this.signInViewModel.onStop()
        this.viewModel.inputEnabledState().removeObserver(this.booleanObserver)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in view model gets first claim on the result, and only results it does not
        // consume reach the default handling.
        if (signInViewModel.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showKeyboard() {
        // With no attached context, the safe call yields null and the cast to a non-null
        // InputMethodManager throws.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 0)
    }

    private fun hideKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    companion object
}
