package config

import java.util.Properties

/**
 * The app's settings from assets/app.properties, loaded by WApplication. [instance] and [shared] name
 * the same object. Missing keys read as "".
 */
class AppConfig(val version: Int, val loaded: Boolean) {
    var properties: Properties? = null

    fun getProperty(key: String): String = properties?.getProperty(key) ?: ""

    fun getString(key: String): String = getProperty(key)

    fun getValue(key: String): String = getProperty(key)

    companion object {
        var instance: AppConfig? = null

        var shared: AppConfig?
            get() = instance
            set(value) {
                instance = value
            }
    }
}
