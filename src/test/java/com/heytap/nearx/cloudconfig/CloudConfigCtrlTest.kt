/*
 * Robolectric tests of the cloud config controller against a local config gateway, driven through
 * a shared builder. The builder points at the gateway, copies every log message into a list and
 * answers network checks from a flag the tests can switch. The tests wait on the main looper until
 * the gateway has recorded enough check requests or a config has content, then assert on the
 * instances, proxies, logs and handlers that result. They cover build rules, sources and cache,
 * update checks and retries, delayed checks, and service interfaces read through proxies.
 */
package com.heytap.nearx.cloudconfig

import android.content.Intent
import com.heytap.common.CommonLogger
import com.heytap.gateway.ConfigGateway
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.cloudconfig.api.Interceptor
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.device.DeviceParams
import com.heytap.nearx.cloudconfig.impl.AppConfigInstance
import com.heytap.nearx.cloudconfig.impl.AreaHostImpl
import com.heytap.nearx.cloudconfig.impl.GatewayConfigInstance
import com.heytap.nearx.cloudconfig.impl.LocalConfigInstance
import com.heytap.nearx.cloudconfig.proxy.ProxyAdapter
import com.heytap.nearx.net.IHttpClient
import com.heytap.nearx.net.INetworkCallback
import com.ixtavio.mobad.Recorder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@Config("greeting", 2)
interface Greeting {
    fun text(): String?
    fun json(): JSONObject?
    fun value(@Key key: String): String?
    fun number(): Int?
}

/**
 * Runtime retention is needed so the annotation parser can find it on the parameter by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Key

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
@RunWith(RobolectricTestRunner::class)
class CloudConfigCtrlTest {
    /**
     * Local gateway shared by each test and stopped in tearDown; its checks list holds one body
     * per check request and is what the tests count.
     */
    private val gateway = ConfigGateway()
    /**
     * Thread-safe list that the log hook fills with every message.
     */
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Holds interceptor method names in the proxy test and handler output in the handler test.
     */
    private val calls = mutableListOf<String>()
    /**
     * Read by the network callback, so a test can build or update while the controller sees no
     * network.
     */
    private var network = true
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = gateway.stop()

    /**
     * Every test starts from this builder, so all controllers talk to the same gateway and log
     * into the same list.
     */
    private fun builder(productId: String) = CloudConfigCtrl.Builder().setProductId(productId)
        .setAreaHost(AreaHostImpl(gateway.url)).setLogHook(CommonLogger.LogHook { _, _, msg -> logs.add(msg) })
        .setNetworkCallback(object : INetworkCallback { override fun isNetworkAvailable() = network })

    private fun build(builder: CloudConfigCtrl.Builder): CloudConfigCtrl {
        // build returns before the controller reports itself initialized, so this waits for that
        // (up to 5 s) before handing it back.
        val ctrl = builder.build(app)
        Recorder.await { ctrl.isInitialized() }
        return ctrl
    }

    /**
     * Waits until the gateway has seen at least count check requests.
     */
    private fun awaitChecks(count: Int) = Recorder.await { gateway.checks.size >= count }

    @Test
    fun buildRegistersServicesAndKeepsOneInstancePerKey() {
        // A blank product id is rejected when building.
        assertTrue(runCatching { builder(" ").build(app) }.exceptionOrNull() is IllegalArgumentException)
        val ctrl = build(builder("build"))
        // A second build with the same product id returns the existing controller; the new http
        // client is not applied and only produces the log line checked next.
        assertSame(ctrl, builder("build").setHttpClient(object : IHttpClient { override fun post(url: String, body: String) = "" })
            .build(app))
        assertTrue(logs.contains("you have reset httpClient with cloudInstance[build]"))
        assertTrue(logs.contains(" running Main Thread"))
        // Each of these service types is registered by default without the builder setting it.
        listOf(StatisticHandler::class.java, IHttpClient::class.java, com.heytap.nearx.cloudconfig.api.AreaHost::class.java,
            com.heytap.nearx.cloudconfig.retry.IRetryPolicy::class.java, INetworkCallback::class.java).forEach { assertNotNull(ctrl.getService(it)) }
    }

    @Test
    fun initStoresSourcesAndChecksTheGatewayOnce() {
        // One config comes from the gateway and one, named by setServiceNames, from the app's
        // assets.
        gateway.put("remote", 1, "r")
        val ctrl = builder("init").setServiceNames(arrayOf("local")).build(app)
        Recorder.await { ctrl.getConfigState("remote").content != null }
        assertEquals("from asset", ctrl.getConfigState("local").content)
        assertTrue(ctrl.getConfigInstance("local", 3) is LocalConfigInstance)
        // Building the same product again with preferLocalCache must not add a second check
        // request, as the final assertion shows.
        val cached = build(builder("init").setDeviceParams(DeviceParams(channelId = 1)).setPreferLocalCache(true))
        assertTrue(cached.isInitialized())
        assertTrue(logs.any { it.startsWith("init finished") })
        assertEquals(1, gateway.checks.size)
    }

    @Test
    fun updatesMakeInstancesOfTheirTypes() {
        // With the network off while building, no check is made at start, so the three configs put
        // next reach the controller only through notifyUpdate.
        network = false
        val ctrl = build(builder("update").setAutoRegisterReceiver(true))
        gateway.put("app", 1, "a")
        gateway.put("gateway", 2, "g")
        gateway.put("local", 3, "l")
        network = true
        ctrl.notifyUpdate(gateway.productVersion())
        awaitChecks(1)
        Recorder.await { ctrl.getConfigState("local").content != null }
        // Each config type number put on the gateway (1, 2, 3) yields its own instance class.
        assertTrue(ctrl.getConfigInstance("app", 0) is AppConfigInstance)
        assertTrue(ctrl.getConfigInstance("gateway", 0) is GatewayConfigInstance)
        assertTrue(ctrl.getConfigInstance("local", 0) is LocalConfigInstance)
        // Nothing changed, so no update is reported; after the app config becomes "a2",
        // checkUpdate(true) reports one and current() returns the new content.
        assertFalse(ctrl.checkUpdate(false))
        gateway.put("app", 1, "a2")
        assertTrue(ctrl.checkUpdate(true))
        assertEquals("a2", ctrl.getConfigInstance("app", 1)?.current())
        // The last check request lists all three configs known to the controller.
        assertEquals(3, gateway.checks.last().getJSONObject("configs").length())

        // A failing gateway makes checkUpdate report false; once it is healthy again, advancing
        // the main looper 5 s lets the checks reach four.
        gateway.failing = true
        assertFalse(ctrl.checkUpdate(true))
        gateway.failing = false
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        awaitChecks(4)
        // With the network permission granted, a connectivity broadcast to the auto-registered
        // receiver triggers the fifth check.
        Shadows.shadowOf(app).grantPermissions("android.permission.CHANGE_NETWORK_STATE")
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        ShadowLooper.idleMainLooper()
        awaitChecks(5)
        assertEquals(5, gateway.checks.size)
    }

    @Test
    fun servicesReadTheirConfigThroughProxies() {
        gateway.put("greeting", 2, "{\"hello\":\"world\"}")
        // The interceptor only records each method name and passes the result through unchanged.
        val ctrl = build(builder("service").setInterceptor(object : Interceptor {
            override fun intercept(method: Method, args: Array<out Any?>?, result: Any?): Any? {
                calls.add(method.name)
                return result
            }
        }, Greeting::class.java))
        awaitChecks(1)
        Recorder.await { ctrl.getConfigState("greeting").content != null }
        // The service is a proxy that reads the "greeting" config and converts it to each method's
        // return type.
        val greeting = ctrl.getServiceFor(Greeting::class.java)
        assertEquals("world", greeting.json()?.getString("hello"))
        gateway.put("greeting", 2, "{\"hello\":\"again\"}")
        ctrl.checkUpdate(true)
        // After checkUpdate(true) the same proxy returns the new content, so it does not keep the
        // first value.
        assertEquals("{\"hello\":\"again\"}", greeting.text())
        // Object methods are answered by the proxy itself: identity equality and hash, and a name
        // starting with the interface.
        assertTrue(greeting.equals(greeting) && greeting.hashCode() == System.identityHashCode(greeting))
        assertTrue(greeting.toString().startsWith(Greeting::class.java.name))
        // Only the two calls that succeeded passed through the interceptor; the failing ones are
        // not recorded.
        assertEquals(listOf("json", "text"), calls)
        assertTrue(runCatching { greeting.value("hello") }.exceptionOrNull() is IllegalArgumentException)
        // Once a parser supports Key, the adapter parses the JSON and reads the field named by the
        // argument, so value("hello") returns "again".
        ctrl.addAnnotationParser(object : AnnotationParser {
            override fun isSupport(annotation: java.lang.annotation.Annotation) = annotation is Key
            override fun parse(ctrl: CloudConfigCtrl, method: Method, index: Int, type: Type,
                               methodAnnotations: Array<java.lang.annotation.Annotation>, annotation: java.lang.annotation.Annotation) =
                ProxyAdapter<String?> { value, arg -> value?.let { JSONObject(it).optString(arg as String) } }
        })
        assertEquals("again", greeting.value("hello"))
        // No converter handles Int, and the error message lists the factories that were tried.
        val error = runCatching { greeting.number() }.exceptionOrNull()!!
        assertTrue(error.message!!, error.message!!.contains("Tried:\n   * com.heytap.nearx.cloudconfig.impl.DefaultConverterFactory"))
        // Likewise no call adapter handles void, and the message names the default factory.
        assertTrue(runCatching { ctrl.getCallAdapter(Void.TYPE, arrayOf()) }.exceptionOrNull()!!.message!!.contains("DefaultCallAdapterFactory"))
    }

    @Test
    fun discreteDelayPostsOneDelayedCheckAtATime() {
        // A one hour interval from the gateway turns on discrete delay in the interval store.
        gateway.interval = 3_600_000
        val ctrl = build(builder("delay"))
        Recorder.await { ctrl.getIntervalStore().isDiscreteEnabled() }
        // Counts the log line written each time a call finds a delayed check already posted.
        val delayed = { logs.count { it == "正在延迟期间，请稍后重试。" } }
        for (round in 2..3) {
            // once the last delayed check has ended, one call posts a check and the next finds it posted
            Recorder.await { ctrl.fetchConfigsDelayed(false); delayed() == round - 1 }
            // The delayed check is still waiting, so the gateway count is unchanged: one check in
            // round 2, two in round 3.
            Thread.sleep(100)
            assertEquals(round - 1, gateway.checks.size)
            // Advancing the main looper an hour runs the posted check, making the count equal the
            // round number.
            ShadowLooper.idleMainLooper(1, TimeUnit.HOURS)
            awaitChecks(round)
        }
        assertEquals(3, gateway.checks.size)
        assertEquals(2, delayed())
    }

    @Test
    fun eventsAndExceptionsGoToTheirHandlers() {
        // The handler gets app id 20246 for the reported event, as the final assertion checks,
        // although 100 is passed here.
        val ctrl = build(builder("handlers").setStatisticHandler(object : StatisticHandler {
            override fun recordCustomEvent(context: android.content.Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
                calls.add("$appId $categoryId $eventId $map")
            }
        }, 100).setExceptionHandler(object : ExceptionHandler {
            override fun onException(msg: String, throwable: Throwable) { calls.add("$msg ${throwable.message}") }
        }))
        // The event goes to the statistic handler and the exception to the exception handler, in
        // call order.
        ctrl.reportEvent(app, "cat", "event", mapOf("k" to "v"))
        ctrl.handleException("failed", IllegalStateException("boom"))
        assertEquals(listOf("20246 cat event {k=v}", "failed boom"), calls)
    }
}
