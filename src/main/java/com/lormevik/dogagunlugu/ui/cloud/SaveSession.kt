package com.lormevik.dogagunlugu.ui.cloud

import com.lormevik.dogagunlugu.sync.Account
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import org.json.JSONObject

/**
 * Oturumu kaydeder: /auth/login ve /auth/verify-email yanıtındaki belirteç ve kullanıcı
 * (`{"token", "user": {"id", "displayName", "avatarUrl", …}}`) AccountStore'a yazılır; giriş
 * yapan kullanıcı hesaplı moda geçer.
 */
internal fun saveSession(onLoggedIn: () -> Unit, res: JSONObject) {
    val user = res.getJSONObject("user")
    AccountStore.setLogin(
        Account(user.getString("id"), user.optString("displayName"), user.str("avatarUrl"), res.getString("token"))
    )
    AccountStore.setMode(AppMode.ACCOUNT)
    onLoggedIn()
}
