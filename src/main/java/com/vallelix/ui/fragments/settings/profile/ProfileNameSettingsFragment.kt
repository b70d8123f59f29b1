/*
 * Edits the profile's first and family name. On first creation it asks the view model to load the
 * user, and the UserLoaded state fills both fields. A field is checked when it loses focus, and
 * again on each edit once it shows an error. The save button saves only when neither field is
 * empty, and the Saved state then leaves the screen.
 */
package com.vallelix.ui.fragments.settings.profile

import android.os.Bundle
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.state.UiState
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.user.ProfileSettingsUiState
import nl.vallelix.flexjet.R

/** The user's first and family name; each is required. */
class ProfileNameSettingsFragment : ProfileSettingsFragment() {

    /**
     * Looked up through requireView on every access, so it throws before the view exists or after
     * it is destroyed.
     */
    private val firstNameLayout: TextInputLayout
        get() = requireView().findViewById(R.id.firstNameTextInputLayout)

    private val familyNameLayout: TextInputLayout
        get() = requireView().findViewById(R.id.familyNameTextInputLayout)

    override fun provideLayout() = R.layout.fragment_profile_name_settings

    /**
     * States other than these three are ignored.
     */
    override fun provideUiStateObserver() = Observer<UiState> { uiState ->
        when (uiState) {
            is ProfileSettingsUiState.UserLoaded -> {
                updateValue(firstNameLayout.editText as TextInputEditText, uiState.name.firstName)
                updateValue(familyNameLayout.editText as TextInputEditText, uiState.name.familyName)
            }
            is ProfileSettingsUiState.InputErrorStateChanged -> handleInputErrorUiState(uiState)
            ProfileSettingsUiState.Saved -> findNavController().popBackStack()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listOf(firstNameLayout, familyNameLayout).forEach { layout ->
            setInputColor(layout)
            // The fragment itself is the focus listener, so onFocusChange below receives focus
            // changes from both fields.
            layout.editText?.onFocusChangeListener = this
            // Once an error shows, typing checks the field again, so a name clears it.
            layout.editText?.doAfterTextChanged { if (layout.isErrorEnabled) checkInputHasValidValue(layout) }
        }
        // The fragment is also the click listener, and onClick below handles only this button.
        view.findViewById<View>(R.id.saveButton).setOnClickListener(this)
    }

    @Deprecated("Deprecated in Fragment")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Taken from the activity's store, so the configuration goes to the
        // FragmentBridgeViewModel instance that the activity's other screens share.
        ViewModelProvider(requireActivity(), viewModelFactory).get(FragmentBridgeViewModel::class.java).updateActivityConfiguration(
            R.id.profileScreen,
            ActivityConfiguration(getString(R.string.PROFILE_SETTINGS), 4f, FabState.NONE, true, false),
        )
        // A view made again keeps what the user typed.
        if (savedInstanceState == null) profileSettingsViewModel.loadUser()
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Only losing focus triggers a check. A view that is neither field matches no layout and
        // is ignored.
        if (!hasFocus) listOf(firstNameLayout, familyNameLayout).firstOrNull { it.editText == view }?.let(::checkInputHasValidValue)
    }

    override fun onClick(view: View) {
        val firstName = getInputLayoutText(firstNameLayout.editText as TextInputEditText)
        val familyName = getInputLayoutText(familyNameLayout.editText as TextInputEditText)
        // If either name is empty, both fields go through checkInputHasValidValue and nothing is
        // saved.
        if (firstName.isEmpty() || familyName.isEmpty()) {
            checkInputHasValidValue(firstNameLayout)
            checkInputHasValidValue(familyNameLayout)
        } else {
            profileSettingsViewModel.saveName(firstName, familyName)
        }
    }
}
