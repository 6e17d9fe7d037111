/*
 * Sets up configuration when the process starts. It makes sure an AppConfig exists, loads
 * app.properties from the assets into it, builds and registers every tracker class the properties
 * name, then loads WSFunc and initializes the trackers. Trackers must be registered with
 * TrackerManager before initTrackers runs.
 */
package kr.co.fenlera.base.core

import android.app.Application
import android.content.Context
import config.AppConfig
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Properties
import kr.co.fenlera.common.func.WSFunc
import kr.co.fenlera.common.tracker.TrackerInstance
import tracking.TrackerManager

class WApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        if (AppConfig.instance == null) AppConfig.instance = AppConfig(5, false)
        val config = AppConfig.instance!!

        try {
            val input = this.assets.open("app.properties")
            val properties = Properties()
            // The Properties object is attached to the config before load, so it stays attached
            // even if load throws partway.
            config.properties = properties
            properties.load(input)
            input.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val trackerManager = TrackerManager.getInstance()

        for (key in config.properties!!.keys) {
            key as String

            // Only keys shaped like app.tracker.<name>.class are read. Each value must name a
            // class with a public constructor taking a Context, which receives this Application.
            if (key.startsWith("app.tracker.") && key.endsWith(".class")) {
                try {
                    val className = AppConfig.instance!!.getProperty(key)
                    val clazz: Class<*> = Class.forName(className)
                    val constructor: Constructor<*> = clazz.getConstructor(Context::class.java)

                    try {
                        val tracker = constructor.newInstance(this) as TrackerInstance
                        // Each failure below is printed and skipped, so one bad entry does not
                        // stop the remaining trackers from being registered.
                        trackerManager.setTracker(tracker)
                    } catch (e: InstantiationException) { e.printStackTrace() }
                    catch (e: IllegalAccessException) { e.printStackTrace() }
                    catch (e: InvocationTargetException) { e.printStackTrace() }
                } catch (e: ClassNotFoundException) { e.printStackTrace() }
                catch (e: NoSuchMethodException) { e.printStackTrace() }
            }
        }

        WSFunc.instance.load(this)
        TrackerManager.getInstance().initTrackers()
    }
}
