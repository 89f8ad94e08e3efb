/*
 * Detects platform support for the island feature and which focus-notification protocol version
 * the device reports. Both checks fall back to "unsupported" values on any error.
 */
package dev.obnodor.app

import android.content.Context
import android.provider.Settings
import android.util.Log

/**
 * 平台能力探测：灵动岛特性开关与 focus 通知协议版本。
 */
object IslandSupport {

    private const val SYSTEM_PROPERTIES_CLASS = "android.os.SystemProperties"

    /** 反射读系统属性 persist.sys.feature.island，读取失败视为不支持。 */
    val isIslandSupported: Boolean
        get() = try {
            val clazz = Class.forName(SYSTEM_PROPERTIES_CLASS)
            // Looks up the static getBoolean(String, boolean) method and invokes it with a null
            // receiver, passing false as the default value.
            val method = clazz.getDeclaredMethod("getBoolean", String::class.java, Boolean::class.javaPrimitiveType)
            method.invoke(null, "persist.sys.feature.island", false) as Boolean
        } catch (t: Throwable) {
            Log.w("RecordingIsland", "query island property failed", t)
            false
        }

    /**
     * 读 Settings.System.notification_focus_protocol，读取失败返回 0。
     */
    fun focusProtocolVersion(context: Context): Int = try {
        // An absent setting yields the default 0, the same value returned when the read throws.
        Settings.System.getInt(context.contentResolver, "notification_focus_protocol", 0)
    } catch (t: Throwable) {
        Log.w("RecordingIsland", "query focus protocol failed", t)
        0
    }

}
