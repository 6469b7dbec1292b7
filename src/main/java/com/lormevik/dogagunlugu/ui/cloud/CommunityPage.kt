/*
 * Builds the community screen on top of ApiClient JSON calls: a post feed, a people list with
 * friendship actions, and a notification list. Each tab keeps its own remembered state and fetches
 * through a LaunchedEffect. CommunityPage decides what fills the screen: an open PostThread
 * replaces the whole page with the comments sheet, the sharing flag replaces it with the share
 * sheet, and otherwise a tab row picks the tab. Reload counters are plain integers bumped after a
 * change, and bumping one restarts the effect that fetches the list. Request failures become a
 * readable message through ApiClient.friendly, shown above the content instead of being thrown.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.ui.components.FullScreenPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Akışı yükler: append=false ise baştan (imleç sıfırlanır, liste yenilenir), true ise imleçten
 * sonraki sayfa listeye eklenir. Sunucunun `nextCursor`'ı yoksa başka sayfa yoktur.
 */
internal suspend fun feedTabLoad(
    items: SnapshotStateList<JSONObject>, loading: MutableState<Boolean>,
    error: MutableState<String?>, explore: MutableState<Boolean>,
    cursor: MutableState<String?>, append: Boolean,
) {
    // The flag goes up before the request and comes down after both success and failure, so
    // neither the progress bar nor the disabled "Daha fazla" button stays stuck after an error.
    loading.value = true
    try {
        // A fresh load ignores any saved cursor, so it starts from the first page.
        val after = if (append) cursor.value else null
        // Example: with explore on and cursor c1, appending requests /feed?explore=1&cursor=c1,
        // while a fresh friends-only load requests /feed?explore=0.
        val res = ApiClient.obj("GET", "/feed?explore=${if (explore.value) 1 else 0}" + (after?.let { "&cursor=$it" } ?: ""))
        // The list is cleared only after the response has arrived, so a failed refresh leaves the
        // old posts on screen next to the error.
        if (!append) items.clear()
        items.addAll(res.optJSONArray("items").objects())
        // Overwritten on every successful load; when it ends up null, the feed's load-more item
        // disappears.
        cursor.value = res.str("nextCursor")
        error.value = null
    } catch (e: Exception) {
        // On failure the cursor and the list keep their values, so pressing load-more again asks
        // for the same page.
        error.value = ApiClient.friendly(e)
    }
    loading.value = false
}

/** Yorum sayfasını sunucudan yeniden okur. */
internal suspend fun commentsSheetRefresh(
    thread: PostThread, items: MutableState<List<JSONObject>>, error: MutableState<String?>,
) {
    try {
        // The whole list is replaced rather than merged, so comments removed elsewhere disappear
        // too; on failure the previous list stays.
        items.value = ApiClient.obj("GET", "/posts/${thread.postId}/comments").optJSONArray("items").objects()
        error.value = null
    } catch (e: Exception) {
        error.value = ApiClient.friendly(e)
    }
}

/** Kişiler sekmesindeki arkadaşlık eylemi (istek, kabul, kaldır); bitince liste yeniden yüklenir. */
internal fun peopleTabAct(
    scope: CoroutineScope, reload: MutableIntState, error: MutableState<String?>, path: String, id: String,
) {
    // Runs in the caller's scope, so the request is cancelled if the composable that owns that
    // scope leaves composition.
    scope.launch {
        try {
            // Every friendship endpoint gets the same body, {userId: id}; only the path decides
            // the action.
            ApiClient.obj("POST", path, JSONObject().put("userId", id))
            error.value = null
            // Bumping the counter changes a LaunchedEffect key, which re-fetches the list; after a
            // failure nothing is reloaded.
            reload.intValue++
        } catch (e: Exception) {
            error.value = ApiClient.friendly(e)
        }
    }
}

/** Bildirim türlerinin simgeleri (listede olmayanlar 🔔). */
private val NOTIF_ICONS = mapOf(
    "friend_request" to "👋", "friend_request_accepted" to "🤝", "friend_profile_visit" to "👀",
    "comment" to "💬", "feedback_reply" to "📨", "event_invite" to "📅", "announcement" to "📣",
)

/**
 * "Topluluk ve akış": Akış, Kişiler ve Bildirimler sekmeleri. Bir gönderi yorum sayfasını açar;
 * "Paylaş" bir not, rota ya da yazıyı toplulukla paylaşma sayfasını açar.
 */
@Composable
fun CommunityPage(
    markers: List<MarkerEntity>,
    routes: List<RouteEntity>,
    onShowOnMap: (JSONObject, Double?, Double?) -> Unit,
    onOpenAccount: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Both flows are collected so that signing in or out while the page is open re-runs the
    // account check below.
    val account by AccountStore.account.collectAsState()
    val mode by AccountStore.mode.collectAsState()
    var tab by remember { mutableStateOf(CommunityTab.FEED) }
    var thread by remember { mutableStateOf<PostThread?>(null) }
    var sharing by remember { mutableStateOf(false) }
    // Kept at page level so a finished share can force the feed to reload, even though the feed
    // tab leaves composition while the share sheet is open.
    val feedReload = remember { mutableIntStateOf(0) }
    // An open thread takes precedence over sharing and over the tabs. Returning here skips the
    // page frame entirely, and clearing thread brings the tabs back.
    thread?.let { t -> CommentsSheet(t, onBack = { thread = null }, onClose = onClose); return }
    if (sharing) {
        // After a share the sheet closes and the feed counter is bumped, which restarts the feed's
        // load effect.
        ShareSheet(markers, routes, onShared = { sharing = false; feedReload.intValue++ }, onBack = { sharing = false }, onClose = onClose)
        return
    }
    FullScreenPage(title = "Topluluk ve akış", onBack = onBack, onClose = onClose) {
        // The tabs appear only in account mode with a signed-in account; in every other case only
        // the sign-in prompt is drawn and no tab starts a request.
        if (mode != AppMode.ACCOUNT || account == null) {
            NeedAccount(onOpenAccount)
            return@FullScreenPage
        }
        Column(Modifier.fillMaxSize()) {
            // The selected index is the enum ordinal, which lines up with the tabs because they
            // are built from CommunityTab.entries in declaration order.
            TabRow(selectedTabIndex = tab.ordinal) {
                CommunityTab.entries.forEach { t ->
                    Tab(selected = tab == t, onClick = { tab = t }, text = { Text(t.title) })
                }
            }
            when (tab) {
                CommunityTab.FEED -> FeedTab(feedReload, { thread = it }, onShowOnMap, onShare = { sharing = true })
                CommunityTab.PEOPLE -> PeopleTab()
                // A notification can open a comment thread or switch this page to the people tab.
                CommunityTab.NOTIFS -> NotificationsTab({ thread = it }, onOpenPeople = { tab = CommunityTab.PEOPLE })
            }
        }
    }
}

/**
 * Shows the post feed with a friends/explore filter, a share button and page-by-page loading. Its
 * list, cursor and filter are remembered only while the tab is composed, so switching away and
 * back starts again from the first page with the friends filter.
 */
@Composable
private fun FeedTab(
    reload: MutableIntState,
    onOpenThread: (PostThread) -> Unit,
    onShowOnMap: (JSONObject, Double?, Double?) -> Unit,
    onShare: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateListOf<JSONObject>() }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val explore = remember { mutableStateOf(false) }
    val cursor = remember { mutableStateOf<String?>(null) }
    // Keyed on the filter and the reload counter: changing either cancels a running first-page
    // load and starts a new one.
    LaunchedEffect(explore.value, reload.intValue) { feedTabReload(items, loading, error, explore, cursor) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterChip(selected = !explore.value, onClick = { explore.value = false }, label = { Text("Arkadaşlar") })
            FilterChip(selected = explore.value, onClick = { explore.value = true }, label = { Text("Keşfet") })
            Spacer(Modifier.weight(1f))
            Button(onClick = onShare) { Text("Paylaş") }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        // The empty message needs all three conditions, so it never shows during a load or next to
        // an error.
        if (!loading.value && items.isEmpty() && error.value == null) {
            EmptyState("🌿", if (explore.value) "Herkese açık gönderi yok." else "Arkadaşlarının gönderisi yok. Kişiler sekmesinden arkadaş ekle.")
        }
        @Suppress("UNCHECKED_CAST")
        val state = items as SnapshotStateList<Any?>
        LazyColumn(Modifier.fillMaxSize()) {
            // Items are keyed by post id, so appending a page keeps the scroll position and the
            // row state of posts already shown.
            items(
                items.size,
                key = FeedTabItemsKey({ (it as JSONObject).optString("id") }, items),
                contentType = FeedTabContentTypeFn({ null }, items),
                itemContent = feedTabItemRenderer(items, onOpenThread, onShowOnMap, state),
            )
            // The load-more row exists only while the last response gave a cursor.
            if (cursor.value != null) item {
                // Appends through the tab's own coroutine scope rather than the effect. The button
                // is disabled while any load runs, so the same page is not requested twice from
                // here.
                TextButton(
                    onClick = { scope.launch { feedTabLoad(items, loading, error, explore, cursor, true) } },
                    enabled = !loading.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Daha fazla") }
            }
        }
    }
}

/**
 * Shows friends and pending requests, or search results once the query is long enough, and offers
 * a dialog for undoing a relation.
 */
@Composable
private fun PeopleTab() {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val menuFor = remember { mutableStateOf<JSONObject?>(null) }
    var query by remember { mutableStateOf("") }
    var people by remember { mutableStateOf<List<JSONObject>?>(null) }
    // Arama kutusu boşken arkadaşlar ve bekleyen istekler, yazınca (en az 2 harf) kullanıcı araması.
    LaunchedEffect(query, reload.intValue) {
        // Any open dialog closes whenever the list reloads, including the reload that follows a
        // successful friendship action.
        menuFor.value = null
        try {
            val q = query.trim()
            // Example: "  al " trims to "al", two characters, so the URL-encoded query is
            // searched, while "a" falls back to /friends. Each keystroke restarts the effect and
            // cancels the previous request.
            val path = if (q.length >= 2) "/users/search?q=" + URLEncoder.encode(q, "UTF-8") else "/friends"
            people = ApiClient.obj("GET", path).optJSONArray("items").objects()
        } catch (e: Exception) {
            error.value = ApiClient.friendly(e)
        }
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            label = { Text("Kişi ara (ad ya da e-posta)") },
            modifier = Modifier.fillMaxWidth().padding(12.dp),
        )
        error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // A null value means the first response has not arrived. It draws as an empty list, but
        // the empty message waits for a real response.
        val list = people.orEmpty()
        if (people != null && list.isEmpty()) {
            EmptyState("👥", if (query.trim().length >= 2) "Kimse bulunamadı." else "Henüz arkadaşın yok. Yukarıdan ara.")
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(list.size) { i ->
                val u = list[i]
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(u, 44)
                    Spacer(Modifier.width(12.dp))
                    Text(u.optString("displayName"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // The row's action content is built once per user object and invoked at once;
                    // a reload that delivers new objects builds it again.
                    remember(u) { PeopleTabRowContent(u, scope, reload, error, menuFor) }()
                }
            }
        }
    }
    // The question follows the relation field: friend, requested and incoming each get their own
    // text. The remove button is shown whenever the relation is anything other than none.
    menuFor.value?.let { u ->
        AlertDialog(
            onDismissRequest = { menuFor.value = null },
            title = { Text(u.optString("displayName")) },
            text = {
                Text(when (u.optString("relation")) {
                    "friend" -> "Arkadaşlıktan çıkarılsın mı?"
                    "requested" -> "Gönderdiğin istek geri alınsın mı?"
                    "incoming" -> "Gelen istek reddedilsin mi?"
                    else -> "Bu kişiyle bir bağın yok."
                })
            },
            confirmButton = { if (u.optString("relation") != "none") remember(u) { RemoveFriendButton(scope, u, reload, error) }() },
            dismissButton = { TextButton(onClick = { menuFor.value = null }) { Text("Kapat") } },
        )
    }
}

/**
 * Loads the notifications once each time the tab enters composition and marks them read on the
 * server right after the list arrives.
 */
@Composable
private fun NotificationsTab(onOpenThread: (PostThread) -> Unit, onOpenPeople: () -> Unit) {
    val ctx = LocalContext.current
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            // If this fetch fails, the read call is skipped, so the unread count is reset only
            // after the list was received.
            items = ApiClient.obj("GET", "/notifications").optJSONArray("items").objects()
            // Liste görüldü: sunucudaki okunmamış sayısı sıfırlanır (noktalar bu açılışta kalır).
            ApiClient.obj("POST", "/notifications/read")
        } catch (e: Exception) {
            error = ApiClient.friendly(e)
        }
    }
    val list = items.orEmpty()
    Column(Modifier.fillMaxSize()) {
        error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        if (items != null && list.isEmpty()) EmptyState("🔔", "Bildirim yok.")
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows have no keys and are tracked by position; only a content type is supplied.
            items(list.size, contentType = NotificationsTabContentTypeFn(NotificationsTabNoContentType, list)) { i ->
                // Satır gönderiyi kimliğiyle açar; yorum sayfası başlığı bildirimin kendisinden gelir.
                val openPost: (String) -> Unit = remember(list[i]) {
                    { postId ->
                        val n = list[i]
                        // Each tap builds the action from the notification's type and its data
                        // object together with the post id and callbacks, then runs it
                        // immediately.
                        NotificationsTabOpenAction(postId, onOpenThread, n, n.optString("type"), onOpenPeople, n.optJSONObject("data"), ctx)()
                    }
                }
                NotificationsTabItem(list, i, openPost, onOpenPeople, ctx, NOTIF_ICONS)
            }
        }
    }
}

/** Bir gönderinin yorumları: sohbet balonları, gün ayraçları, yazma kutusu; uzun basınca silme. */
@Composable
private fun CommentsSheet(thread: PostThread, onBack: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val action = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on the thread, so opening another post re-fetches instead of showing the previous
    // post's comments.
    LaunchedEffect(thread) { commentsSheetRefresh(thread, items, error) }
    FullScreenPage(title = thread.title, subtitle = "Yorumlar", onBack = onBack, onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            error.value?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            val list = items.value
            // The weighted column keeps the input row at the bottom even with no comments. This
            // message also shows before the first response arrives, because the list starts empty.
            if (list.isEmpty()) Column(Modifier.weight(1f)) { EmptyState("💬", "İlk yorumu sen yaz.") }
            else LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by comment id, so adding or deleting a comment does not hand one
                // comment's row state to another.
                @Suppress("UNCHECKED_CAST")
                items(
                    list.size,
                    key = CommentItemsKey({ _, c -> (c as JSONObject).optString("id") }, list),
                    contentType = CommentItemsContentType(list),
                    itemContent = CommentItemContent(list, list, action) as @Composable LazyItemScope.(Int) -> Unit,
                )
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text.value, onValueChange = { text.value = it },
                    placeholder = { Text("Yorum yaz…") }, modifier = Modifier.weight(1f), maxLines = 4,
                )
                // The sending flag is raised synchronously before the coroutine starts, so a quick
                // second tap already finds the button disabled. The trimmed text is what gets
                // sent.
                IconButton(
                    enabled = !sending.value && text.value.isNotBlank(),
                    onClick = {
                        sending.value = true
                        scope.launch { sendComment(thread, text.value.trim(), items, text, error, sending) }
                    },
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Gönder") }
            }
        }
    }
    // Only comments flagged mine get a delete button. The dialog closes before the delete request
    // starts.
    action.value?.let { c ->
        val mine = c.optBoolean("mine")
        AlertDialog(
            onDismissRequest = { action.value = null },
            title = { Text("Yorum") },
            text = { Text(c.optString("body")) },
            confirmButton = {
                if (mine) TextButton(onClick = {
                    action.value = null
                    scope.launch { deleteComment(c, thread, items, error) }
                }) { Text("Sil") }
            },
            dismissButton = { TextButton(onClick = { action.value = null }) { Text("Kapat") } },
        )
    }
}
