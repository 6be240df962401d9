/*
 * Persists profiles, subscriptions and settings as strings in one private preferences file, each
 * kind under its own key prefix. Profiles are stored as JSON under server:guid. Each
 * subscription's guid order is a JSON array under list:subscriptionId, so adding or removing a
 * server writes both keys in one edit. init must run before any other call, because prefs reads
 * the lateinit context.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import java.util.UUID

// Servers, subscriptions and settings over SharedPreferences: MMKV is native code the JVM host cannot load.
object MmkvManager {
    private const val SERVER = "server:"
    private const val LIST = "list:"
    private const val SUB = "sub:"
    private const val SETTING = "setting:"
    /**
     * Holds the application context, so a service or activity passed to init is not retained.
     */
    private lateinit var context: Context
    private val prefs: SharedPreferences get() = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE)

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    // One stored value, read as a property by the service and as getSelectServer() by the screen.
    var selectServer: String?
        @JvmName("selectServerValue") get() = prefs.getString("selected", null)
        set(value) = prefs.edit().putString("selected", value).apply()

    fun getSelectServer() = selectServer

    fun decodeServerConfig(guid: String): ProfileItem? =
        prefs.getString(SERVER + guid, null)?.let { JsonUtil.fromJson(it, ProfileItem::class.java) }

    // An empty guid makes a new one; the guid is kept in its subscription's ordered list.
    fun encodeServerConfig(guid: String, profile: ProfileItem): String {
        // A given guid overwrites its record in place and keeps its position in the list.
        val key = guid.ifEmpty { UUID.randomUUID().toString() }
        val list = decodeServerList(profile.subscriptionId)
        prefs.edit().putString(SERVER + key, JsonUtil.toJson(profile)).also {
            if (key !in list) it.putString(LIST + profile.subscriptionId, JsonUtil.toJson(list + key))
        }.apply()
        return key
    }

    fun removeServer(guid: String) {
        // An unknown guid is ignored; the list to edit is found through the stored profile's
        // subscriptionId.
        val subscriptionId = decodeServerConfig(guid)?.subscriptionId ?: return
        prefs.edit().remove(SERVER + guid)
            .putString(LIST + subscriptionId, JsonUtil.toJson(decodeServerList(subscriptionId) - guid)).apply()
    }

    fun decodeServerList(subscriptionId: String): List<String> =
        prefs.getString(LIST + subscriptionId, null)?.let { JsonUtil.fromJson(it, Array<String>::class.java).toList() }.orEmpty()

    /**
     * Concatenates every subscription's list, including the one under an empty subscriptionId.
     * Subscriptions come in the preference map's order, which is not fixed.
     */
    fun decodeAllServerList(): List<String> =
        prefs.all.keys.filter { it.startsWith(LIST) }.flatMap { decodeServerList(it.removePrefix(LIST)) }

    fun decodeSubscription(id: String): SubscriptionItem? =
        prefs.getString(SUB + id, null)?.let { JsonUtil.fromJson(it, SubscriptionItem::class.java) }

    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        prefs.all.keys.filter { it.startsWith(SUB) }.mapNotNull { key ->
            decodeSubscription(key.removePrefix(SUB))?.let { key.removePrefix(SUB) to it }
        }

    fun encodeSubscription(id: String, item: SubscriptionItem) {
        prefs.edit().putString(SUB + id, JsonUtil.toJson(item)).apply()
    }

    // The subscription's servers go with it.
    fun removeSubscription(id: String) {
        // The profile keys, the list and the subscription are all removed in one editor and
        // applied together.
        prefs.edit().also { editor -> decodeServerList(id).forEach { editor.remove(SERVER + it) } }
            .remove(LIST + id).remove(SUB + id).apply()
    }

    fun decodeSettingsString(key: String): String? = prefs.getString(SETTING + key, null)

    // Written synchronously: callers check the result.
    fun encodeSettings(key: String, value: String): Boolean = prefs.edit().putString(SETTING + key, value).commit()
}
