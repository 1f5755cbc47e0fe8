package com.belvetec.ang.handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.concurrent.ConcurrentHashMap

/** All the app's stored data: settings, subscriptions, servers, the selection and test results. */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SUBSCRIPTION_IDS = "SUBSCRIPTION_IDS"
    private const val KEY_SERVERS_OF = "SERVERS_OF_"

    private val gson = Gson()
    private val stringListType = object : TypeToken<List<String>>() {}.type
    private val mainStorage get() = MMKV.mmkvWithID("MAIN")
    private val settingsStorage get() = MMKV.mmkvWithID("SETTING")
    private val subStorage get() = MMKV.mmkvWithID("SUB")
    private val serverStorage get() = MMKV.mmkvWithID("SERVER_CONFIG")
    private val delayStorage get() = MMKV.mmkvWithID("SERVER_DELAY")
    private val decodeCache = ConcurrentHashMap<String, ProfileItem>()

    //region settings

    fun encodeSettings(key: String, value: String?) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Boolean) = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Set<String>) = settingsStorage.encode(key, value)

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsStringSet(key: String): Set<String> = settingsStorage.decodeStringSet(key).orEmpty()

    /** A state that starts from the stored value and stores each change. */
    @Composable
    fun rememberMmkvBool(key: String, default: Boolean): MutableState<Boolean> =
        remember(key) { StoredState(decodeSettingsBool(key, default)) { encodeSettings(key, it) } }

    @Composable
    fun rememberMmkvString(key: String, default: String): MutableState<String> =
        remember(key) { StoredState(decodeSettingsString(key) ?: default) { encodeSettings(key, it) } }

    private class StoredState<T>(initial: T, private val store: (T) -> Unit) : MutableState<T> {
        private val state = mutableStateOf(initial)
        override var value: T
            get() = state.value
            set(value) {
                state.value = value
                store(value)
            }

        override fun component1(): T = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    //endregion

    //region subscriptions

    fun encodeSubscription(guid: String, subItem: SubscriptionItem) {
        subStorage.encode(guid, gson.toJson(subItem))
        val ids = decodeIds(mainStorage, KEY_SUBSCRIPTION_IDS)
        if (guid !in ids) encodeIds(mainStorage, KEY_SUBSCRIPTION_IDS, ids + guid)
    }

    fun decodeSubscription(guid: String): SubscriptionItem? =
        subStorage.decodeString(guid)?.let { gson.fromJson(it, SubscriptionItem::class.java) }

    /** The stored subscriptions in the order they were added. */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        decodeIds(mainStorage, KEY_SUBSCRIPTION_IDS).mapNotNull { guid ->
            decodeSubscription(guid)?.let { SubscriptionCache(guid, it) }
        }

    /** Removes the subscription and its servers. */
    fun removeSubscription(guid: String) {
        subStorage.removeValueForKey(guid)
        encodeIds(mainStorage, KEY_SUBSCRIPTION_IDS, decodeIds(mainStorage, KEY_SUBSCRIPTION_IDS) - guid)
        removeServersBySubId(guid)
    }

    //endregion

    //region servers

    fun encodeServerConfig(guid: String, profile: ProfileItem) {
        serverStorage.encode(guid, gson.toJson(profile))
        decodeCache[guid] = profile
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        decodeCache[guid]?.let { return it }
        val profile = serverStorage.decodeString(guid)?.let { gson.fromJson(it, ProfileItem::class.java) }
        if (profile != null) decodeCache[guid] = profile
        return profile
    }

    fun clearEncodeCache() = decodeCache.clear()

    /** The guids of a subscription's servers, in their stored order. */
    fun decodeServerList(subId: String): List<String> = decodeIds(mainStorage, KEY_SERVERS_OF + subId)

    fun encodeServerList(subId: String, guids: List<String>) = encodeIds(mainStorage, KEY_SERVERS_OF + subId, guids)

    fun removeServersBySubId(subId: String) {
        decodeServerList(subId).forEach { guid ->
            serverStorage.removeValueForKey(guid)
            delayStorage.removeValueForKey(guid)
            decodeCache.remove(guid)
        }
        mainStorage.removeValueForKey(KEY_SERVERS_OF + subId)
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) = mainStorage.encode(KEY_SELECTED_SERVER, guid)

    fun encodeServerTestDelayMillis(guid: String, delayMillis: Long) = delayStorage.encode(guid, delayMillis)

    fun decodeServerTestDelayMillis(guid: String): Long = delayStorage.decodeLong(guid, 0L)

    //endregion

    private fun decodeIds(storage: MMKV, key: String): List<String> =
        storage.decodeString(key)?.let { gson.fromJson<List<String>>(it, stringListType) }.orEmpty()

    private fun encodeIds(storage: MMKV, key: String, ids: List<String>) = storage.encode(key, gson.toJson(ids))
}
