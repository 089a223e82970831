/*
 * Draws one mosque as a tappable row followed by a divider; SavedScreen uses it for each list
 * entry.
 */
package com.ixvaria.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvaria.data.model.Mosque

/** One row of a mosque list: its name and, once known, its distance; a tap passes its id on. */
@Composable
fun MosqueListItem(mosque: Mosque, onClick: (Long) -> Unit) {
    // clickable comes before padding, so the padded area also takes taps.
    Row(
        Modifier.fillMaxWidth().clickable { onClick(mosque.id) }.padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the name the remaining width and keeps the distance at the right edge.
        Text(mosque.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        // A blank distance hides that text entirely.
        if (mosque.distance.isNotBlank()) Text(mosque.distance, style = MaterialTheme.typography.bodySmall)
    }
    // A divider follows every row, including the last.
    Divider()
}
