/*
 * Lists the saved mosques from MosqueViewModel.savedMosques, with a hint when there are none. A
 * tap on a row passes the mosque's id to onMosqueClick.
 */
package com.ixvaria.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

@Composable
fun SavedScreen(
    onMosqueClick: (Long) -> Unit,
    viewModel: MosqueViewModel = hiltViewModel()
) {
    val saved by viewModel.savedMosques.collectAsState()
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("Saved Mosques", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp))
        // Shown above the list, which is still composed but draws nothing when saved is empty.
        if (saved.isEmpty()) Text("No saved mosques yet. Tap the star on a mosque to keep it here.", modifier = Modifier.padding(16.dp))
        // weight(1f) lets the list fill the height left under the title and scroll on its own.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
            // Keying by id keeps each row's identity when mosques are added or removed.
            items(saved, key = { it.id }) { mosque -> MosqueListItem(mosque, onMosqueClick) }
        }
    }
}
