/*
 * Base for profile settings screens that share one activity-scoped view model. Subclasses supply a
 * layout and a UiState observer. Once the activity exists, the fragment fetches the view model and
 * registers that observer against the view lifecycle. checkInputHasValidValue sends a field's
 * layout id and text to the view model. The result comes back as an InputErrorStateChanged state,
 * and handleInputErrorUiState finds the layout by that id again to show or clear the error.
 */
package com.vallelix.ui.fragments.settings.profile

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.ui.state.UiState
import com.vallelix.util.NetworkColors
import com.vallelix.util.UiUtils
import com.vallelix.viewmodel.user.ProfileSettingsUiState
import com.vallelix.viewmodel.user.ProfileSettingsViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.flexjet.R

abstract class ProfileSettingsFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Set by AndroidSupportInjection in onAttach; reading it before then throws.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Assigned in onActivityCreated, so helpers that use it, such as checkInputHasValidValue, must
     * not run earlier.
     */
    protected lateinit var profileSettingsViewModel: ProfileSettingsViewModel

    abstract fun provideLayout(): Int

    abstract fun provideUiStateObserver(): Observer<UiState>

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(provideLayout(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so sibling fragments in the same activity share this instance
        // and its state.
        profileSettingsViewModel = ViewModelProvider(requireActivity(), viewModelFactory)
            .get(ProfileSettingsViewModel::class.java)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed even if the
        // fragment lives on.
        profileSettingsViewModel.observeUiState(viewLifecycleOwner, provideUiStateObserver())
    }

    protected fun setInputColor(textInputLayout: TextInputLayout) {
        UiUtils.updateTextInputLayoutColors(textInputLayout, NetworkColors.getInstance().toolbarBgColor)
    }

    protected fun getInputLayoutText(inputEditText: TextInputEditText): String {
        // Null text becomes an empty string and surrounding spaces are dropped, so "  Ann " yields
        // "Ann".
        return inputEditText.text?.toString()?.trim().orEmpty()
    }

    protected fun updateValue(inputEditText: TextInputEditText, text: String?) {
        inputEditText.setText(text)
        // Moves the cursor after the last character; skipped when text is null.
        text?.let { inputEditText.setSelection(text.length) }
    }

    protected fun checkInputHasValidValue(textInputLayout: TextInputLayout) {
        val inputEditText = textInputLayout.editText
        inputEditText?.let {
            // Sends the layout's id, not the edit text's, along with the untrimmed text; the
            // answer is matched back to this layout by that id.
            profileSettingsViewModel.onCheckInputHasValidValue(textInputLayout.id, inputEditText.text.toString())
        }
    }

    protected fun handleInputErrorUiState(uiState: ProfileSettingsUiState.InputErrorStateChanged) {
        // Null if the view is gone or the id is not in this layout, and then nothing changes.
        val textInputLayout: TextInputLayout? = view?.findViewById(uiState.id)

        textInputLayout?.let {

            if (uiState.isValid()) {
                it.error = null
                it.isErrorEnabled = false

                setInputColor(it)
            } else {

                val editText = textInputLayout.editText ?: return

                val background = editText.background
                textInputLayout.isErrorEnabled = true
                // Picked by the inner edit text's id; any other field gets the generic required
                // message.
                val errorMessage = when (editText.id) {
                    R.id.firstNameTextInputEditText -> getString(R.string.FIRST_NAME_REQUIRED)
                    R.id.familyNameTextInputEditText -> getString(R.string.FAMILY_NAME_REQUIRED)
                    else -> getString(R.string.ERROR_FIELD_REQUIRED)
                }
                textInputLayout.error = errorMessage
                // Tints the edit text background with the error color.
                background.setColorFilter(ContextCompat.getColor(requireContext(), R.color.error), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }
}
