package app.lanrivia.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lanrivia.companion.data.StoreApp
import app.lanrivia.companion.data.StoreSection
import app.lanrivia.companion.ui.theme.tvFocusRing
import app.lanrivia.companion.ui.theme.tvFocusable
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/** Key of the category that holds the store's uncategorized apps. */
private const val UNCATEGORIZED_KEY = "uncategorized"

/**
 * A store's catalog: header, search with recent searches, the categories (a sidebar from 600dp,
 * chips below that) and the chosen category's apps as a grid. A locked section shows no apps
 * until [unlockedSections] holds them; choosing it offers the code entry.
 */
@Composable
fun CatalogScreen(
    storeName: String,
    logoUrl: String?,
    loading: Boolean,
    error: String?,
    sections: List<StoreSection>,
    uncategorizedApps: List<StoreApp>,
    busyAppId: String?,
    showDownloadCounts: Boolean,
    unlockedSections: Map<String, List<StoreApp>>,
    unlockBusy: Boolean,
    unlockError: String?,
    onSwitchStore: () -> Unit,
    onRefresh: () -> Unit,
    onInstall: (StoreApp) -> Unit,
    onUnlockSection: (String, String) -> Unit,
    onClearUnlockError: () -> Unit,
    recentSearches: List<String>,
    onRecordSearch: (String) -> Unit,
    onClearRecentSearches: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var selectedKey by rememberSaveable { mutableStateOf("") }
    val firstItemFocusRequester = remember { FocusRequester() }
    val firstCategoryRequester = remember { FocusRequester() }

    val tabs = remember(sections, uncategorizedApps, unlockedSections) {
        sections.map { section ->
            val unlockedApps = unlockedSections[section.id]
            val locked = section.locked && unlockedApps == null
            val apps = if (locked) emptyList() else unlockedApps ?: section.apps
            CategoryTab(section.id, section.name, apps.size, apps, locked)
        } + listOfNotNull(
            uncategorizedApps.takeIf { it.isNotEmpty() }
                ?.let { CategoryTab(UNCATEGORIZED_KEY, "Other apps", it.size, it) },
        )
    }
    val selected = tabs.firstOrNull { it.key == selectedKey } ?: tabs.firstOrNull()
    // A query searches the apps of every open category, by name.
    val search = query.trim()
    val apps = if (search.isEmpty()) {
        selected?.apps.orEmpty()
    } else {
        tabs.flatMap { it.apps }.distinctBy { it.id }.filter { it.name.contains(search, ignoreCase = true) }
    }
    // A locked category shows its code entry in place of the apps.
    val lockedTab = selected?.takeIf { search.isEmpty() && it.locked }
    val codeFocus = remember { FocusRequester() }
    // D-pad focus starts on the first category once there is one.
    LaunchedEffect(tabs.isNotEmpty()) { if (tabs.isNotEmpty()) runCatching { firstCategoryRequester.requestFocus() } }

    val onFocusPreview: (String) -> Unit = { selectedKey = it }
    val onCommit: (String) -> Unit = { key ->
        selectedKey = key
        runCatching { firstItemFocusRequester.requestFocus() }
    }
    val onRequestUnlock: (String) -> Unit = { key ->
        selectedKey = key
        runCatching { codeFocus.requestFocus() }
    }

    val appsOrUnlock: @Composable () -> Unit = {
        if (lockedTab != null) {
            UnlockEntry(lockedTab, unlockBusy, unlockError, codeFocus, onUnlockSection, onClearUnlockError)
        } else {
            CatalogApps(apps, search, busyAppId, showDownloadCounts, onInstall, firstItemFocusRequester)
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
        CatalogHeader(storeName, logoUrl, onRefresh, onSwitchStore)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            placeholder = { Text("Search apps") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { if (search.isNotEmpty()) onRecordSearch(search) }),
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().tvFocusRing(RoundedCornerShape(12.dp)),
        )
        if (search.isEmpty() && recentSearches.isNotEmpty()) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Recent:", color = MaterialTheme.colorScheme.onBackground)
                recentSearches.forEach { recent ->
                    AssistChip(onClick = { query = recent }, label = { Text(recent) }, modifier = Modifier.tvFocusRing(focusedScale = 1.03f))
                }
                TextButton(onClick = onClearRecentSearches, modifier = Modifier.tvFocusRing(focusedScale = 1.03f)) {
                    Text("Clear recent searches")
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error != null -> Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            // Categories as a sidebar on wide screens, as chips on narrow ones (as HomeScreen
            // switches its logo size).
            LocalConfiguration.current.screenWidthDp >= 600 -> Row(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.width(260.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = tabs.size,
                        key = CategorySidebarItemKey({ it.key }, tabs),
                        contentType = CategorySidebarContentType(CategorySidebarNoContentType, tabs),
                    ) { index ->
                        CategorySidebarItemContent(
                            tabs, selected?.key.orEmpty(), onFocusPreview, onCommit, onRequestUnlock, tabs, firstCategoryRequester,
                        )(this, index)
                    }
                }
                Spacer(Modifier.width(20.dp))
                appsOrUnlock()
            }
            else -> Column(Modifier.fillMaxSize()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        count = tabs.size,
                        key = CategoryChipsKey({ it.key }, tabs),
                        contentType = CategoryChipsContentType(CategoryChipsNoContentType, tabs),
                    ) { index ->
                        CategoryChipsItemContent(
                            tabs, selected?.key.orEmpty(), onFocusPreview, onCommit, onRequestUnlock, tabs, firstCategoryRequester,
                        )(this, index)
                    }
                }
                Spacer(Modifier.height(12.dp))
                appsOrUnlock()
            }
        }
    }
}

@Composable
private fun CatalogHeader(storeName: String, logoUrl: String?, onRefresh: () -> Unit, onSwitchStore: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (logoUrl != null) {
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                modifier = Modifier.height(48.dp).widthIn(max = 160.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Text(
            storeName,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        Button(onClick = onRefresh, modifier = Modifier.tvFocusRing(focusedScale = 1.03f)) { Text("Refresh") }
        Button(onClick = onSwitchStore, modifier = Modifier.tvFocusRing(focusedScale = 1.03f)) { Text("Switch store") }
    }
}

@Composable
private fun CatalogApps(
    apps: List<StoreApp>,
    search: String,
    busyAppId: String?,
    showDownloadCounts: Boolean,
    onInstall: (StoreApp) -> Unit,
    firstItemFocusRequester: FocusRequester,
) {
    when {
        apps.isEmpty() -> Text(
            if (search.isEmpty()) "No apps in this category yet." else "No apps match \"$search\".",
            color = MaterialTheme.colorScheme.onBackground,
        )
        else -> LazyVerticalGrid(
            columns = GridCells.Adaptive(180.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                count = apps.size,
                key = AppsGridItemKey({ _, app -> (app as StoreApp).id }, apps),
                contentType = AppsGridContentType(apps),
            ) { index ->
                AppsGridItemContent(apps, busyAppId, showDownloadCounts, onInstall, firstItemFocusRequester)(this, index)
            }
        }
    }
}

@Composable
private fun UnlockEntry(
    tab: CategoryTab,
    busy: Boolean,
    error: String?,
    codeFocus: FocusRequester,
    onUnlockSection: (String, String) -> Unit,
    onClearUnlockError: () -> Unit,
) {
    var code by remember(tab.key) { mutableStateOf("") }
    val unlock = { if (!busy) onUnlockSection(tab.key, code) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "${tab.label} is locked. Enter its code to see its apps.",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code,
                onValueChange = { value ->
                    code = value
                    if (error != null) onClearUnlockError()
                },
                label = { Text("Code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { unlock() }),
                modifier = Modifier.focusRequester(codeFocus).tvFocusRing(RoundedCornerShape(12.dp)),
            )
            Button(onClick = unlock, enabled = !busy, modifier = Modifier.tvFocusRing(focusedScale = 1.03f)) {
                UnlockCodeButtonContent(busy)(this)
            }
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

/** A sidebar category: its name and app count, or a lock while it is locked. */
@Composable
internal fun CategoryRow(
    label: String,
    appCount: Int,
    selected: Boolean,
    locked: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onRequestUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    Row(
        modifier
            .fillMaxWidth()
            .bringIntoViewRequester(requester)
            .tvFocusable(
                shape = shape,
                scaleFocused = 1.03f,
                bringIntoView = false,
                onFocusChanged = { focused ->
                    if (focused) {
                        onFocus()
                        scope.launch { categoryRowBringIntoView(requester) }
                    }
                },
                onClick = if (locked) onRequestUnlock else onClick,
            )
            .background(if (selected) colors.primary else colors.surface.copy(alpha = 0.6f), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ink = if (selected) colors.onPrimary else colors.onSurface
        Text(label, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (locked) Icon(Icons.Default.Lock, contentDescription = "Locked", tint = ink) else Text("$appCount", color = ink)
    }
}

/** A category chip for narrow screens, with the same callbacks as [CategoryRow]. */
@Composable
internal fun CategoryChip(
    label: String,
    appCount: Int,
    selected: Boolean,
    locked: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onRequestUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FilterChip(
        selected = selected,
        onClick = if (locked) onRequestUnlock else onClick,
        label = { Text(if (locked) label else "$label ($appCount)") },
        leadingIcon = if (locked) ({ Icon(Icons.Default.Lock, contentDescription = "Locked") }) else null,
        modifier = modifier
            .onFocusChanged { if (it.isFocused) onFocus() }
            .tvFocusRing(focusedScale = 1.03f),
    )
}

/** One app: logo, name, size, the download count when shown, and a spinner while installing. */
@Composable
internal fun AppCard(
    app: StoreApp,
    isBusy: Boolean,
    showCounts: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    Card(
        modifier = Modifier.fillMaxWidth().tvFocusable(shape = shape, focusRequester = focusRequester, onClick = onClick),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                if (app.logoUrl != null) {
                    AsyncImage(
                        model = app.logoUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                    )
                }
                if (isBusy) CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White)
            }
            Text(app.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A size of 0 means unknown and is not shown.
            if (app.sizeBytes > 0) {
                Text("%.1f MB".format(app.sizeBytes / 1_000_000.0), style = MaterialTheme.typography.bodySmall)
            }
            if (showCounts) Text("${app.downloadCount} downloads", style = MaterialTheme.typography.bodySmall)
        }
    }
}
