/*
 * Reaches JmDNS only through reflection, so the library is optional at runtime. tryCreate loads
 * the JmDNS classes, creates one process-wide instance and caches the bridge. installListener
 * wraps a callback in a dynamic ServiceListener proxy and registers it for one service type.
 * removeListener unregisters that same proxy.
 */
package com.seldaro.printing.discovery

import com.seldaro.core.log.SeldaroLogger
import java.lang.reflect.Proxy

/**
 * Reflectively bridges to JmDNS. Absent on the classpath → [tryCreate] returns
 * null and [MdnsDiscovery] degrades to no-op.
 */
internal class JmDnsBridge private constructor(
    private val jmdnsClass: Class<*>,
    private val listenerClass: Class<*>,
    private val jmdns: Any,
) {

    /** Adds a listener for [serviceType]; returns the listener proxy so caller can remove it later. */
    fun installListener(serviceType: String, onResolved: (name: String, host: String, port: Int) -> Unit): Any {
        // The proxy reports only serviceResolved events. Every other listener callback, such as
        // serviceAdded, falls through and returns null.
        val listenerProxy = Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass),
        ) { proxy, method, args ->
            val event = args?.getOrNull(0)
            if (method.name == "serviceResolved") {
                try {
                    // An event without service info is dropped silently.
                    val info = event?.javaClass?.getMethod("getInfo")?.invoke(event) ?: return@newProxyInstance null
                    val name = info.javaClass.getMethod("getName").invoke(info) as? String ?: "(unknown)"
                    val addrs = info.javaClass.getMethod("getHostAddresses").invoke(info) as? Array<*> ?: return@newProxyInstance null
                    // Only the first host address is used. An empty address array drops the event.
                    val host = addrs.firstOrNull()?.toString() ?: return@newProxyInstance null
                    // If getPort does not return an Int, the port falls back to 631.
                    val port = (info.javaClass.getMethod("getPort").invoke(info) as? Int) ?: 631
                    onResolved(name, host, port)
                } catch (e: Exception) {
                    // Reflection or callback errors are logged and swallowed, so nothing
                    // propagates out of the listener call.
                    SeldaroLogger.w("MdnsDiscovery.jvm", "resolve handler threw: ${e.message}")
                }
            }
            // Object's own methods answer by identity, since JmDNS keeps listeners in lists that
            // compare them with equals. Null is the return value for every listener method.
            when (method.name) {
                "equals" -> proxy === event
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "ServiceListener($serviceType)"
                else -> null
            }
        }

        // Registration failures surface from reflection to the caller, which then fails its flow.
        val addMethod = jmdnsClass.getMethod("addServiceListener", String::class.java, listenerClass)
        addMethod.invoke(jmdns, serviceType, listenerProxy)
        return listenerProxy
    }

    /**
     * The proxy must be the exact object installListener returned, because the proxy's equals
     * matches by identity only.
     */
    fun removeListener(serviceType: String, listenerProxy: Any) {
        val removeMethod = jmdnsClass.getMethod("removeServiceListener", String::class.java, listenerClass)
        removeMethod.invoke(jmdns, serviceType, listenerProxy)
    }

    companion object {
        /**
         * Holds the bridge once creation succeeds. A failed attempt stores nothing, so the next
         * call tries again.
         */
        @Volatile
        private var shared: JmDnsBridge? = null

        fun tryCreate(): JmDnsBridge? {
            shared?.let { return it }
            return runCatching {
                val jmdnsCls = Class.forName("javax.jmdns.JmDNS")
                val listenerCls = Class.forName("javax.jmdns.ServiceListener")
                val createMethod = jmdnsCls.getMethod("create")
                // create is static, hence the null receiver.
                val instance = createMethod.invoke(null)
                JmDnsBridge(jmdnsCls, listenerCls, instance).also { shared = it }
            }.onFailure {
                // A missing library is expected and logged at debug level. Any other failure is
                // logged as a warning. Both cases yield null.
                when (it) {
                    is ClassNotFoundException -> SeldaroLogger.d(
                        "MdnsDiscovery.jvm",
                        "JmDNS not on classpath — mDNS discovery disabled",
                    )
                    else -> SeldaroLogger.w("MdnsDiscovery.jvm", "JmDNS init failed: ${it.message}")
                }
            }.getOrNull()
        }
    }
}
