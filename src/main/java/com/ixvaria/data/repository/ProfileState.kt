/*
 * A profile is either absent or registered with contact details, contribution counts and streak
 * data, so each `when` on it must handle both cases.
 */
package com.ixvaria.data.repository

sealed class ProfileState {
    data object NotRegistered : ProfileState()
    
    data class Registered(
        val name: String,
        val phone: String,
        val mosquesAdded: Int,
        val timingsVerified: Int,
        val currentStreak: Int,
        val longestStreak: Int,
        val lastContributionDate: String
    ) : ProfileState()
}
