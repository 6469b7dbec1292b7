package com.lormevik.dogagunlugu

import com.lormevik.dogagunlugu.sync.ApiClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import standin.StandInServer

/** An account registered and verified on the stand-in server with the code it mailed; returns its session. */
fun verifiedSession(server: StandInServer, email: String, password: String, name: String): JSONObject = runBlocking {
    ApiClient.call("POST", "/auth/register", JSONObject().put("email", email).put("password", password)
        .put("displayName", name).put("consent", true), noAuth = true)
    ApiClient.call("POST", "/auth/verify-email",
        JSONObject().put("email", email).put("code", server.mailedCode(email)), noAuth = true) as JSONObject
}
