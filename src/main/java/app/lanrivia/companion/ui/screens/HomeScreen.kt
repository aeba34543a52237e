/*
 * Draws the home screen: a scrollable list of saved stores, or a centered empty-state message when
 * there are none, with a bottom bar overlaid in both cases. The screen keeps no state of its own;
 * it gets the store list and update-check state as parameters and sends every user action out
 * through callbacks, so the caller must supply new values after handling one. Each store row is a
 * focusable card that opens the store, with its own delete button. The same update state drives
 * both the check-for-updates button and the update dialog.
 */
package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lanrivia.companion.data.SavedStore
import app.lanrivia.companion.ui.UpdateCheckState
import app.lanrivia.companion.ui.components.CheckForUpdatesButton
import app.lanrivia.companion.ui.components.UpdateAvailableDialog
import app.lanrivia.companion.ui.theme.tvFocusRing
import app.lanrivia.companion.ui.theme.tvFocusable
import coil3.compose.AsyncImage

@Composable
fun HomeScreen(
    savedStores: List<SavedStore>,
    versionName: String,
    versionCode: Int,
    updateState: UpdateCheckState,
    onAddStore: () -> Unit,
    onOpenBrowser: () -> Unit,
    onOpenStore: (SavedStore) -> Unit,
    onRemoveStore: (SavedStore) -> Unit,
    onCheckForUpdates: () -> Unit,
    onInstallUpdate: (UpdateCheckState.Available) -> Unit,
    onDismissUpdatePrompt: () -> Unit,
) {
    // The transparent container lets whatever the caller draws behind the scaffold show through,
    // and the scaffold's content padding is applied to the box below.
    Scaffold(containerColor = Color.Transparent) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // An empty list swaps in the empty-state view, while the bottom bar and dialog further
            // down are drawn either way.
            if (savedStores.isEmpty()) {
                EmptyState()
            } else {
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The header is a list item, so it scrolls away with the rows instead of
                    // staying fixed.
                    item {
                        Text(
                            "Saved stores",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // Rows are keyed by PIN, so Compose keeps each row tied to its store when
                    // entries are removed or reordered; LazyColumn requires these keys to be
                    // unique, so PINs must not repeat within the list.
                    items(savedStores, key = { it.pin }) { store ->
                        StoreRow(store, onOpen = { onOpenStore(store) }, onRemove = { onRemoveStore(store) })
                    }
                    // The bottom bar overlays this same box rather than following the list, so
                    // this 84dp spacer lets the last row scroll clear of it.
                    item { Spacer(Modifier.height(84.dp)) }
                }
            }

            // Aligned to the box's bottom start, this row is drawn on top of the list or the empty
            // state.
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Version $versionName ($versionCode)",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                )
                // The weighted spacer takes all free width, pushing the buttons to the end while
                // the version text stays at the start.
                Spacer(Modifier.weight(1f))
                CheckForUpdatesButton(updateState, onCheckForUpdates)
                Button(
                    onClick = onAddStore,
                    modifier = Modifier.tvFocusRing(focusedScale = 1.03f),
                ) {
                    Text("Add a PIN")
                }
                Button(
                    onClick = onOpenBrowser,
                    modifier = Modifier.tvFocusRing(focusedScale = 1.03f),
                ) {
                    Text("Browse store")
                }
            }
            // The dialog gets the same update state as the check button, so both reflect one
            // shared state, and install or dismiss actions go back to the caller.
            UpdateAvailableDialog(updateState, onInstallUpdate, onDismissUpdatePrompt)
        }
    }
}

@Composable
private fun StoreRow(store: SavedStore, onOpen: () -> Unit, onRemove: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The width comes from the current configuration, so the logo sizes below are recomputed when
    // it changes, such as on rotation.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Larger logos on screens at least 600dp wide
    val isTablet = screenWidthDp >= 600
    // For example, a 411dp-wide phone gets logos 52dp tall and at most 160dp wide; an 800dp-wide
    // screen gets 80dp and 220dp.
    val logoHeight = if (isTablet) 80.dp else 52.dp
    val logoMaxWidth = if (isTablet) 220.dp else 160.dp
    // The whole card is the click target for opening the store, and its focus indication uses the
    // same rounded shape as the card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(shape = shape, onClick = onOpen),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF242A34),
            contentColor = Color(0xFFECEEF1),
        ),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            val logoUrl = store.logoUrl
            // Copying the property to a local lets the null check smart-cast it; with no logo,
            // both the image and its spacer are skipped, so the text starts at the row's padding.
            if (logoUrl != null) {
                // Fit scales the logo to the fixed height without cropping, limited by the maximum
                // width.
                AsyncImage(
                    model = logoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .height(logoHeight)
                        .widthIn(max = logoMaxWidth)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.width(16.dp))
            }
            // A weight of 1 gives the text column whatever width the logo and delete button leave,
            // which keeps the button at the row's end.
            Column(Modifier.weight(1f)) {
                Text(store.tenantName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("PIN ${store.pin}", style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace, fontSize = 14.sp)
            }
            // Removal has its own click handler, separate from the card's open action.
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Delete, contentDescription = "Forget PIN")
            }
        }
    }
}

@Composable
private fun EmptyState() {
    // The empty state fills the whole box and is centered both ways.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Smartphone, contentDescription = null, modifier = Modifier.padding(bottom = 12.dp))
            Text("No stores yet", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Tap Add a PIN and enter your 6-digit PIN to connect.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
