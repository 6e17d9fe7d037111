/*
 * Builds and holds one FuncInstance for each configured property key, for later lookup by that
 * same key. load creates the shared AppConfig if it is absent, then scans every key of its
 * properties. For each key shaped like app.func.<name>.class, it constructs the named class
 * through its Context constructor, calls its load, and stores it. Each reflection failure is only
 * printed, and the scan carries on with the next key. Until load has run, instance(key) returns
 * null.
 */
package kr.co.fenlera.common.func

import android.content.Context
import config.AppConfig
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Enumeration

class WSFunc private constructor() {
    /**
     * Expects the full property key, for example app.func.x.class, not the bare name, and returns
     * null for any class that failed to load.
     */
    fun instance(key: String): FuncInstance? {
        return instances[key]
    }

    private val instances = HashMap<String, FuncInstance>()

    // Instantiates every "app.func.*.class" entry through its (Context) constructor
    fun load(context: Context) {
        if (AppConfig.shared == null) {
            AppConfig.shared = AppConfig(5, false)
        }
        val properties = AppConfig.shared!!.properties
        val keys: Enumeration<*> = properties!!.keys()
        while (keys.hasMoreElements()) {
            val key = keys.nextElement() as String
            if (key.startsWith("app.func.") && key.endsWith(".class")) {
                if (AppConfig.shared == null) {
                    AppConfig.shared = AppConfig(5, false)
                }
                val className: String = AppConfig.shared!!.getString(key)
                try {
                    val funcClass = Class.forName(className)
                    val constructor: Constructor<*> = funcClass.getConstructor(Context::class.java)
                    val func = constructor.newInstance(context) as FuncInstance
                    func.load()
                    // Stored only after func.load() returns normally, and a second load replaces
                    // the entry for the same key.
                    instances[key] = func
                } catch (classNotFoundException: ClassNotFoundException) {
                    classNotFoundException.printStackTrace()
                } catch (nsme: NoSuchMethodException) {
                    nsme.printStackTrace()
                } catch (ie: IllegalAccessException) {
                    ie.printStackTrace()
                } catch (ie: InstantiationException) {
                    ie.printStackTrace()
                } catch (ite: InvocationTargetException) {
                    ite.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * The first access creates the single WSFunc inside a lock on the class, so concurrent
         * first callers share one object.
         */
        val instance: WSFunc
            get() {
                synchronized(WSFunc::class.java) {
                    if (_func == null) {
                        _func = WSFunc()
                    }
                }
                return _func!!
            }

        private var _func: WSFunc? = null
    }
}
