/*
 * Syncs the display name and avatar in both directions between local settings and the server's /me
 * endpoint. A private SharedPreferences snapshot of the last synced name, avatar hash and avatar
 * version decides which way each value flows. The name is resolved before the avatar, and the `me`
 * response is replaced after each PATCH or POST. The final updateProfile call therefore uses the
 * latest server state.
 */
package com.lormevik.dogagunlugu.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.lormevik.dogagunlugu.data.SettingsRepository
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Profil (görünen ad + avatar) iki yönlü eşitler.
 *  - En son dokunan kazanır (son eşitleme görüntüsünden fark var mı diye bakılır).
 *  - İkisi de değiştiyse: yerel kazanır (sunucuya yazılır).
 */
object ProfileSync {
    private const val PREFS = "dg_profile_sync"
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun reset(context: Context) { prefs(context).edit().clear().apply() }

    suspend fun sync(context: Context) {
        val acc = AccountStore.account.value ?: return
        val p = prefs(context)
        // When the signed-in user differs from the stored uid, the snapshot is cleared so another
        // account's last values cannot hide changes.
        if (p.getString("uid", null) != acc.userId) p.edit().clear().putString("uid", acc.userId).apply()

        // 1) Görünen ad
        var me = ApiClient.obj("GET", "/me")
        val local = (SettingsRepository.userName.value ?: "").trim()
        val server = me.optString("displayName").trim()
        val lastName = p.getString("name", null)
        when {
            // A local name shorter than 2 characters is never pushed. This branch is tested before
            // the server branch.
            local.length >= 2 && local != lastName && local != server -> {
                me = ApiClient.obj("PATCH", "/me", JSONObject().put("displayName", local.take(80)))
                p.edit().putString("name", local).apply()
            }
            server.isNotEmpty() && server != lastName && server != local -> {
                SettingsRepository.setUserName(server)
                p.edit().putString("name", server).apply()
            }
            // Neither side is written, but the snapshot is refreshed. For example, local "Ali",
            // server "Ali" and last null only stores "Ali".
            lastName != local -> p.edit().putString("name", local).apply()
        }

        // 2) Avatar
        val file = SettingsRepository.avatarFile(context)
        // An empty hash means there is no usable local avatar, which routes to the download
        // branch.
        val localHash = if (file.exists() && file.length() > 0) md5(file) else ""
        val serverUrl: String? = if (me.isNull("avatarUrl")) null else me.optString("avatarUrl").ifBlank { null }
        // The version is the text after "?v=", or the whole URL when that marker is absent. For
        // example, ".../a.jpg?v=7" gives "7".
        val serverVer = serverUrl?.substringAfter("?v=", "")?.ifEmpty { serverUrl } ?: ""
        val lastHash = p.getString("avatarHash", "") ?: ""
        val lastVer = p.getString("avatarVer", "") ?: ""

        when {
            localHash.isEmpty() || localHash == lastHash -> {
                // Yerel avatar yok ya da değişmedi → sunucudaki yenidiyse indir
                if (serverUrl != null && serverVer != lastVer) {
                    // Downloading to a temp file means an empty or failed download leaves the
                    // current avatar untouched.
                    val tmp = File(file.parentFile, "avatar_srv.jpg")
                    ApiClient.download(serverUrl, tmp)
                    if (tmp.exists() && tmp.length() > 0) {
                        tmp.copyTo(file, true); tmp.delete()
                        SettingsRepository.notifyAvatarChanged()
                        // The hash comes from the copied file, so the next run treats it as
                        // unchanged.
                        p.edit().putString("avatarHash", md5(file)).putString("avatarVer", serverVer).apply()
                    }
                }
            }
            else -> {
                // Yerel avatar değişti → sunucuya yükle
                val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                me = ApiClient.obj("POST", "/me/avatar", JSONObject().put("image", b64))
                val ver = if (me.isNull("avatarUrl")) "" else me.optString("avatarUrl")
                p.edit().putString("avatarHash", localHash).putString("avatarVer", ver.substringAfter("?v=", "").ifEmpty { ver }).apply()
            }
        }
        // When the response's name is blank, the account's existing display name is kept.
        AccountStore.updateProfile(me.optString("displayName").ifBlank { acc.displayName }, if (me.isNull("avatarUrl")) null else me.optString("avatarUrl"))
    }

    private fun md5(f: File): String {
        val d = MessageDigest.getInstance("MD5")
        // The file is read in 16 KB chunks and digested as a lowercase 32-character hex string.
        f.inputStream().use { ins -> val b = ByteArray(16384); var n: Int
            while (ins.read(b).also { n = it } > 0) d.update(b, 0, n) }
        return d.digest().joinToString("") { "%02x".format(it) }
    }
}
