/*
 * Exposes the repository's profile flow to the UI as a StateFlow and forwards registration and
 * logout to the repository in coroutines on the view-model scope.
 */
package com.ixvaria.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixvaria.data.repository.ProfileRepository
import com.ixvaria.data.repository.ProfileState

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    /**
     * The state reads NotRegistered until the repository emits, and upstream collection stops 5
     * seconds after the last subscriber leaves.
     */
    val profileState: StateFlow<ProfileState> = profileRepository.profileFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProfileState.NotRegistered)

    /**
     * The call returns at once, because both the check and the repository call run in a launched
     * coroutine, so callers get no result.
     */
    fun register(name: String, phone: String) {
        viewModelScope.launch {
            // Skip registration when either field is blank
            if (name.isBlank() || phone.isBlank()) return@launch

            profileRepository.register(name, phone)
        }
    }

    fun logout() {
        viewModelScope.launch {
            profileRepository.logout()
        }
    }
}
