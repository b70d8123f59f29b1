/*
 * Handles profile name editing: loadUser and saveName each read the stored active user once, and
 * every outcome reaches the UI as a ProfileSettingsUiState set on one LiveData.
 */
package com.vallelix.viewmodel.user

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.module.data.model.domain.NameModel
import com.vallelix.storage.repository.UserRepository
import com.vallelix.ui.state.UiState
import com.vallelix.util.PickLiveData
import javax.inject.Inject

sealed class ProfileSettingsUiState : UiState {
    data class UserLoaded(val name: NameModel) : ProfileSettingsUiState()

    /** id is the TextInputLayout's; a field is valid when it holds more than blanks. */
    data class InputErrorStateChanged(val id: Int, private val valid: Boolean) : ProfileSettingsUiState() {
        fun isValid() = valid
    }

    object Saved : ProfileSettingsUiState()
}

class ProfileSettingsViewModel @Inject constructor(private val userRepository: UserRepository) : ViewModel() {
    private val uiState: MutableLiveData<UiState> = PickLiveData()

    fun observeUiState(owner: LifecycleOwner, observer: Observer<UiState>) = uiState.observe(owner, observer)

    fun loadUser() {
        // Takes the first stored user and skips empty values; if none is ever stored, nothing is
        // emitted.
        userRepository.observeActiveUser().filterSome().firstElement().subscribe {
            uiState.value = ProfileSettingsUiState.UserLoaded(it.name)
        }
    }

    fun onCheckInputHasValidValue(id: Int, value: String) {
        // A blank value such as three spaces is invalid, while " a " is valid.
        uiState.value = ProfileSettingsUiState.InputErrorStateChanged(id, value.isNotBlank())
    }

    fun saveName(firstName: String, familyName: String) {
        // Reads the current user so every other field is kept and only the name is replaced; Saved
        // is set after the store call returns.
        userRepository.observeActiveUser().filterSome().firstElement().subscribe {
            userRepository.storeActiveUser(it.copy(name = NameModel(firstName, familyName)))
            uiState.value = ProfileSettingsUiState.Saved
        }
    }
}
