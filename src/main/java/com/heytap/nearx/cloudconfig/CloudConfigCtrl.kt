/*
 * Builds, caches and runs one configuration controller per device-parameter key and product id.
 * Builder.build either returns a live instance from ccMap after comparing its settings, or
 * constructs a new one, registers default services and calls dispatchInit. doInit prepares the
 * interval store, area host, optional network receiver, statistics and retry policy, then hands
 * the sources and service keys to DataSourceManager, whose callback marks the controller
 * initialized and may start a version check. Update checks pass through network and time throttles
 * into fetchConfigsDelayed, which fetches at once or posts a delayed message to a HandlerThread
 * handled by DelayHandlerCallback. Config instances are created per module id and registered with
 * ProxyFactory, which resolves converters and call adapters through the factory chains defined
 * here.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.heytap.common.CommonLogger
import com.heytap.common.LogLevel
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.ConfigInstance
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.DefaultStatisticHandler
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.cloudconfig.api.Interceptor
import com.heytap.nearx.cloudconfig.api.Reporter
import com.heytap.nearx.cloudconfig.api.Source
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.bean.CloudConfigState
import com.heytap.nearx.cloudconfig.datasource.DataSourceManager
import com.heytap.nearx.cloudconfig.datasource.IntervalStore
import com.heytap.nearx.cloudconfig.datasource.LocalDataSource
import com.heytap.nearx.cloudconfig.device.CloudInstanceKey
import com.heytap.nearx.cloudconfig.device.DeviceIdentity
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import com.heytap.nearx.cloudconfig.device.DeviceParams
import com.heytap.nearx.cloudconfig.impl.AppConfigInstance
import com.heytap.nearx.cloudconfig.impl.AreaHostImpl
import com.heytap.nearx.cloudconfig.impl.DefaultCallAdapterFactory
import com.heytap.nearx.cloudconfig.impl.DefaultConverterFactory
import com.heytap.nearx.cloudconfig.impl.GatewayConfigInstance
import com.heytap.nearx.cloudconfig.impl.LocalConfigInstance
import com.heytap.nearx.cloudconfig.monitor.core.ConfigMonitor
import com.heytap.nearx.cloudconfig.observable.ObservableRunner
import com.heytap.nearx.cloudconfig.proxy.ProxyAdapter
import com.heytap.nearx.cloudconfig.proxy.ProxyFactory
import com.heytap.nearx.cloudconfig.receiver.StateReceiver
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy
import com.heytap.nearx.cloudconfig.stat.Statistics
import com.heytap.nearx.cloudconfig.util.DeviceUtils
import com.heytap.nearx.cloudconfig.util.Logger
import com.heytap.nearx.cloudconfig.util.Utils
import com.heytap.nearx.net.IHttpClient
import com.heytap.nearx.net.INetworkCallback
import java.lang.annotation.Annotation
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Only Builder.build calls this constructor. The callAdapterFactories and sources lists are the
 * builder's own list objects, so addCallAdapterFactory and addSource change them in place. The
 * deviceParams parameter receives the builder's appId string.
 */
class CloudConfigCtrl private constructor(
    private val context: Context,
    private val env: Env,
    private val logger: CommonLogger,
    sampleRate: Int,
    private val dataProviderFactory: ConfigInstance.Factory<*>,
    private val entityConverterFactory: Converter.EntityFactory,
    private val callAdapterFactories: MutableList<CallAdapter.Factory>,
    private val sources: MutableList<Source>,
    private val services: MutableList<Class<*>>,
    private val productId: String,
    appVersion: String,
    private val deviceInfo: DeviceInfo,
    private val fireUntilFetched: Boolean,
    private val autoRegisterReceiver: Boolean,
    deviceParams: String,
    //是否优先本地缓存，true:本地已有配置时，初始化不会去主动请求一次版本更新
    private var preferLocalCache: Boolean,
    private var forceCheck: Boolean
) : Reporter {

    /**
     * Set only in doInit, and only when autoRegisterReceiver is true; otherwise it stays null.
     */
    private var stateReceiver: StateReceiver? = null

    /**
     * fetchConfigsDelayed flips this from false to true before posting a delayed fetch.
     * DelayHandlerCallback then swaps in a new false flag after the fetch, so a second delayed
     * fetch cannot be queued while one is pending.
     */
    private var delayPending = AtomicBoolean(false)

    companion object {
        // Minimum gap since lastCheckTime before notifyUpdate may check again. Example: a last
        // check at t blocks a notify at t+60 s, and a notify at t+91 s passes.
        private var GATEWAY_REQUEST_INTERVAL_MS: Int = 90 * 1000
        // Process-wide cache shared by every Builder. Weak references let an unused controller be
        // collected, after which the next build for that key constructs a new one.
        val ccMap: ConcurrentHashMap<CloudInstanceKey, WeakReference<CloudConfigCtrl>> by lazy {
            ConcurrentHashMap<CloudInstanceKey, WeakReference<CloudConfigCtrl>>()
        }
    }

    /**
     * Description:
     *    factories used to look up converters between types.
     **/
    private val converterFactories: List<Converter.Factory>? =
        listOf(DefaultConverterFactory.getConverterFactory())

    /**
     * Description:
     *    creates service proxies.
     **/
    private val proxyFactory = ProxyFactory(this)

    /**
     * Description:
     *    holder of registered service instances.
     **/
    private val serviceFactory = ServiceFactory()

    /**
     * Description:
     *    config instances by module id.
     **/
    private val configInstances = ConcurrentHashMap<String, ConfigInstance<*>>()

    /**
     * Shared with DataSourceManager and StateReceiver. Its version() is the local version compared
     * by notifyUpdate and tested by the preferLocalCache checks. It must be declared before
     * dataSourceManager, which receives it during construction.
     */
    private val localDataSource =
        LocalDataSource(
            context,
            env,
            productId,
            appVersion,
            deviceInfo.toString(),
            logger,
            autoRegisterReceiver,
            deviceParams
        )

    /**
     * Description:
     *    interaction with local/gateway source.
     **/
    private val dataSourceManager =
        DataSourceManager.create(this, productId, sampleRate, localDataSource, deviceInfo)

    /**
     * False until the initConfigs callback in doInit sets it. While false, updateConfig does
     * nothing and getConfigInstance skips its immediate update.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Time in milliseconds of the last successful fetchConfigs. It starts at 0, so the first
     * checks pass both throttles, and a failed fetch leaves it unchanged.
     */
    private var lastCheckTime: Long = 0

    /**
     * Both keys are prefixed with productId and passed to intervalStore.setup in doInit, so each
     * product keeps its own stored interval values.
     */
    private val intervalParamKey = "$productId-intervalParameter"

    private val lastCheckTimeKey = "$productId-lastCheckUpdateTime"

    /**
     * Created lazily on the first delayed fetch, together with its own HandlerThread. It is reused
     * afterwards and never replaced.
     */
    private var discreteDelayHandler: Handler? = null

    /**
     * Consulted by fetchConfigsDelayed for whether discrete delay is on, whether a delay is
     * allowed, and how long it is. It is configured in doInit.
     */
    private val intervalStore: IntervalStore = IntervalStore(this)

    fun getIntervalStore() = intervalStore

    /**
     * Get Service object by giving service class
     * @param clazz service class
     * @return Object
     * @see ServiceFactory
     **/
    override fun <T> getService(clazz: Class<T>): T? =
        serviceFactory.get(clazz)


    /**
     * Build registers StatisticHandler, IHttpClient, AreaHost, IRetryPolicy, INetworkCallback and
     * an optional ExceptionHandler here before dispatchInit, so doInit and the network checks can
     * find them.
     */
    override fun <T> registerService(clazz: Class<T>, service: T) {
        serviceFactory.register(clazz, service)
    }

    /**
     * Used by getConfigInstance to obtain the bean whose configType and observers it updates.
     */
    fun getConfigState(configId: String): CloudConfigState =
        dataSourceManager.stateListener.trace(configId)

    /**
     * Passing null as skipPast makes indexOf return -1, so the search starts at the first factory.
     */
    fun <In, Out> getConverter(inType: Type, outType: Type): Converter<In, Out> =
        nextConverter(null, inType, outType)

    /**
     * Same entry pattern as getConverter: a null skipPast starts the walk at index 0.
     */
    fun getCallAdapter(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *> =
        nextCallAdapter(null, returnType, annotations)

    /**
     * The first factory, in list order, that returns a non-null adapter wins, so the list order
     * sets precedence. addCallAdapterFactory controls that order through its index.
     */
    private fun nextCallAdapter(
        skipPast: CallAdapter.Factory?,
        returnType: Type?,
        annotations: Array<Annotation>?
    ): CallAdapter<*, *> {
        require(returnType != null) { "returnType == null" }
        require(annotations != null) { "annotations == null" }
        // Example: if skipPast sits at index 1, the search starts at 2. If skipPast is null or not
        // in the list, indexOf gives -1 and the search starts at 0.
        val start = callAdapterFactories.indexOf(skipPast) + 1
        for (i in start until callAdapterFactories.size) {
            val adapter = callAdapterFactories[i].get(returnType, annotations, this)
            if (adapter != null) {
                return adapter
            }
        }
        // When no factory matched, the message lists any skipped factories and every tried factory
        // class name before throwing IllegalArgumentException.
        val builder = StringBuilder("Could not locate call adapter for ")
        builder.append(returnType)
        builder.append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ")
                builder.append(callAdapterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until callAdapterFactories.size) {
            builder.append("\n   * ")
            builder.append(callAdapterFactories[i].javaClass.name)
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Same first-match walk as nextCallAdapter, over converterFactories, which holds only the
     * default converter factory.
     */
    private fun <In, Out> nextConverter(
        skipPast: Converter.Factory?,
        inType: Type,
        outType: Type
    ): Converter<In, Out> {
        // start is 0 for a null or absent skipPast, and otherwise the position just after it.
        val start = converterFactories!!.indexOf(skipPast) + 1
        for (i in start until converterFactories.size) {
            val converter = converterFactories[i].get(this, inType, outType)
            if (converter != null) {
                @Suppress("UNCHECKED_CAST")
                return converter as Converter<In, Out>
            }
        }
        val builder = StringBuilder("Could not locate converter from ")
        builder.append(inType)
        builder.append("")
        builder.append(outType)
        builder.append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ")
                builder.append(converterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until converterFactories.size) {
            builder.append("\n   * ")
            builder.append(converterFactories[i].javaClass.name)
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Returns the cached instance for moduleId unless forceNew is set. Otherwise it builds a new
     * one from dataProviderFactory and overwrites the cache entry, so later callers get the newest
     * instance.
     */
    fun getConfigInstance(
        moduleId: String,
        gatewayVersion: Int,
        forceNew: Boolean = false
    ): ConfigInstance<*>? {
        val configInstance: ConfigInstance<*>?
        if (!forceNew && configInstances.containsKey(moduleId)) {
            configInstance = configInstances[moduleId]
        } else {
            val configBean = getConfigState(moduleId)
            // A stored configType of 0 is replaced by the caller's gatewayVersion before the bean
            // reaches the factory. A non-zero stored type is kept even when forceNew is set.
            if (configBean.configType == 0) {
                configBean.configType = gatewayVersion
            }
            // Before initialization no update is requested here. updateConfig would also return
            // early in that case.
            if (initialized.get() && configBean.isUpdateNeeded()) {
                updateConfig(moduleId)
            }
            val dataProvider = dataProviderFactory.create(context, configBean)
            // Each state change of the bean is logged with the module id and the provider's class
            // name.
            configBean.addObserver {
                logInfo("[$moduleId] ${dataProvider.javaClass.simpleName} state changed: $it", "ConfigState")
            }
            // The provider is registered with the proxy factory's instance manager before it is
            // cached and returned.
            proxyFactory.instanceManager().register(dataProvider)
            configInstances[moduleId] = dataProvider
            configInstance = dataProvider
        }
        return configInstance
    }

    /**
     * Returns this so calls can be chained.
     */
    fun addSource(iSource: Source): CloudConfigCtrl {
        sources.add(iSource)
        return this
    }

    /**
     * Parameter parsing is done entirely by ProxyFactory.parseParameter.
     */
    fun <H> getProxyAdapter(
        method: Method,
        parameterIndex: Int,
        parameterType: Type,
        methodAnnotations: Array<Annotation>,
        parameterAnnotation: Annotation
    ): ProxyAdapter<H> = proxyFactory.parseParameter(
        method,
        parameterIndex,
        parameterType,
        methodAnnotations,
        parameterAnnotation
    )

    /**
     * Synchronized, so concurrent notifications are handled one at a time. A fetch runs only if
     * the network is available, the 90-second gateway throttle passes, and newVersion exceeds the
     * local version. Example: local 5 with new 5 does nothing, and new 6 calls
     * fetchConfigsDelayed(false) with its default empty key list.
     */
    @Synchronized
    override fun notifyUpdate(newVersion: Int) {
        logInfo(
            "notify Update :productId $productId, new version $newVersion"
        )
        if (isNetworkAvailable() && canCheckGateway()) {
            if (newVersion > localDataSource.version())
                fetchConfigsDelayed(false)
        }
    }

    /**
     * A factory already in the list is ignored. An index at or past the end appends, and a
     * negative index is clamped to 0. Example with size 2: index 5 appends at position 2, and
     * index -3 inserts at position 0.
     */
    fun addCallAdapterFactory(index: Int, entityAdapterFactory: CallAdapter.Factory) {
        if (callAdapterFactories.contains(entityAdapterFactory)) return
        if (index >= callAdapterFactories.size)
            callAdapterFactories.add(entityAdapterFactory)
        else
            callAdapterFactories.add(max(0, index), entityAdapterFactory)
    }

    /**
     * For types 1, 2 and 3, the instance is rebuilt with forceNew when the cached one is absent or
     * not of the matching class. Any other type is only logged.
     */
    override fun onConfigChecked(configType: Int, configId: String, version: Int) {
        logInfo(
            "onConfigChecked: NetWork configType:$configType, configId:$configId, version:$version",
            "ConfigState"
        )
        when (configType) {
            1 -> {
                if (configInstances[configId] !is AppConfigInstance) {
                    getConfigInstance(configId, 1, true)
                }
            }
            2 -> {
                if (configInstances[configId] !is GatewayConfigInstance) {
                    getConfigInstance(configId, 2, true)
                }
            }
            3 -> {
                if (configInstances[configId] !is LocalConfigInstance) {
                    getConfigInstance(configId, 3, true)
                }
            }
            else -> logInfo(
                "NewWork excation configType：$configType,configId:$configId,version:$version",
                "ConfigCheck"
            )
        }
    }

    /**
     * Forwarded to the registered StatisticHandler. Build always registers one, the default if
     * none was given.
     */
    override fun reportEvent(
        context: Context,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        getService(StatisticHandler::class.java)?.recordCustomEvent(context, 20246, categoryId, eventId, map)
    }

    fun addAnnotationParser(annotationParser: AnnotationParser) {
        proxyFactory.addAnnotationParser(annotationParser)
    }


    /**
     * Registers the interceptor for the given service classes, unless it is the default one.
     * @param interceptor
     * @param clazz
     */
    fun registerServices(interceptor: Interceptor?, vararg clazz: Class<*>) {
        // The default interceptor is never registered; only a non-null, non-default interceptor is
        // applied to the given classes.
        if (interceptor != null && interceptor != Interceptor.getDefault()) {
            proxyFactory.registerInterceptor(interceptor, env, logger, *clazz)
        }
    }

    /**
     * Does nothing when no ExceptionHandler was registered, which happens when the builder had
     * none.
     */
    override fun handleException(msg: String, throwable: Throwable) {
        getService(ExceptionHandler::class.java)?.onException(msg, throwable)
    }

    /**
     * DelayHandlerCallback passes a fresh false flag here after each delayed fetch, which lets
     * fetchConfigsDelayed post again.
     */
    fun setDelayPendingFlag(pending: AtomicBoolean) {
        delayPending = pending
    }

    /**
     * Requires network and the 120-second throttle. force skips that throttle and is also passed
     * on as forceCheck, so it fetches immediately instead of waiting. Returns false when skipped
     * or when the fetch was only scheduled.
     */
    fun checkUpdate(force: Boolean): Boolean {
        if (isNetworkAvailable() && canCheckUpdate(force)) {
            return fetchConfigsDelayed(force)
        } else {
            return false
        }
    }

    /**
     * Runs on the caller's thread or on the delay thread. Only a successful check moves
     * lastCheckTime, so a failed one does not start a new throttle window.
     */
    private fun fetchConfigs(keyList: List<String>): Boolean {
        val result = dataSourceManager.checkUpdate(context, keyList)
        if (result) {
            lastCheckTime = System.currentTimeMillis()
        }
        return result
    }

    /**
     * Collects settings with defaults; build turns them into a controller or reuses a cached one.
     */
    class Builder {

        private var logHook: CommonLogger.LogHook? = null

        private var env: Env = Env.RELEASE

        private var areaHostHolder: AreaHost? = null

        private var logLevel: LogLevel = LogLevel.LEVEL_ERROR

        private var areaCode: AreaCode = AreaCode.CN

        private var serviceNames: Array<String>? = null

        private var interceptor: Interceptor = Interceptor.getDefault()

        private var dataProviderFactory: ConfigInstance.Factory<*> =
            ConfigInstance.defaultFactory()

        private var entityConverterFactory: Converter.EntityFactory =
            DefaultConverterFactory.getEntityFactory()

        /**
         * Starts with the default factory at index 0. This list object itself is handed to the
         * controller.
         */
        private val callAdapterFactories =
            CopyOnWriteArrayList<CallAdapter.Factory>().apply { add(DefaultCallAdapterFactory.getFactory()) }

        private var productId: String = ""

        private var appVersion: String = ""

        private val sources = CopyOnWriteArrayList<Source>()

        private var exceptionHandler: ExceptionHandler? = null

        /**
         * setStatisticHandler clamps any value it receives into 1..100.
         */
        private var sampleRate: Int = 100

        private var statisticHandler: StatisticHandler? = null

        private var deviceParamsHolder = DeviceParams()

        private var httpClient: IHttpClient = IHttpClient.getDefault()

        private var networkCallback: INetworkCallback = INetworkCallback.getDefault()

        private var fireUntilFetchedFlag: Boolean = false

        private var autoRegisterReceiver: Boolean = false

        private var appId: String = ""

        private var serviceClasses: Array<out Class<*>>? = null

        private var retryPolicyHolder: IRetryPolicy? = null

        private var preferLocalCache: Boolean = false

        private var forceCheck: Boolean = false

        fun setLogLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        /**
         * A debug env raises the log level to verbose. A later setLogLevel call still wins,
         * because build reads the last value.
         */
        fun setEnv(env: Env): Builder {
            this.env = env
            if (env.isDebug()) {
                setLogLevel(LogLevel.LEVEL_VERBOSE)
            }
            return this
        }

        fun setAreaHost(areaHost: AreaHost): Builder {
            areaHostHolder = areaHost
            return this
        }

        /**
         * Sets the service classes and, if given, the interceptor registered for them.
         * @param interceptor
         * @param service
         */
        fun setInterceptor(interceptor: Interceptor?, vararg service: Class<*>): Builder {
            // The service classes are always replaced, even when interceptor is null. A null
            // interceptor keeps the one set before.
            serviceClasses = service
            if (interceptor != null)
                this.interceptor = interceptor
            return this
        }

        fun setExceptionHandler(exceptionHandler: ExceptionHandler): Builder {
            this.exceptionHandler = exceptionHandler
            return this
        }

        fun setStatisticHandler(statisticHandler: StatisticHandler, sampleRate: Int): Builder {
            this.statisticHandler = statisticHandler
            // Clamped to 1..100. Examples: 0 becomes 1, 250 becomes 100, and 50 stays 50.
            this.sampleRate = min(max(1, sampleRate), 100)
            return this
        }

        fun setDeviceParams(deviceParams: DeviceParams): Builder {
            this.deviceParamsHolder = deviceParams
            return this
        }

        fun setHttpClient(client: IHttpClient): Builder {
            httpClient = client
            return this
        }

        fun setNetworkCallback(networkCallback: INetworkCallback): Builder {
            this.networkCallback = networkCallback
            return this
        }

        fun setProductId(productId: String): Builder {
            this.productId = productId
            return this
        }

        fun setLogHook(logHook: CommonLogger.LogHook): Builder {
            this.logHook = logHook
            return this
        }

        fun setPreferLocalCache(preferLocalCache: Boolean): Builder {
            this.preferLocalCache = preferLocalCache
            return this
        }

        fun setServiceNames(serviceNames: Array<String>): Builder {
            this.serviceNames = serviceNames
            return this
        }

        fun setAutoRegisterReceiver(autoRegisterReceiver: Boolean): Builder {
            this.autoRegisterReceiver = autoRegisterReceiver
            return this
        }

        /**
         * Synchronized so two concurrent builds cannot both miss the cache for the same key.
         * Throws IllegalArgumentException for a blank productId before any lookup.
         */
        @Synchronized
        fun build(context: Context): CloudConfigCtrl {

            if (productId.isBlank()) {
                throw IllegalArgumentException("ensure you have set correct product id before use configs!")
            }

            // The same device params and product id map to the same cache entry, and so to the
            // same controller.
            val buildKey = deviceParamsHolder.createKey(productId)

            val oldInstance =
                ccMap[buildKey]?.get()

            // A live cached instance is returned. Differing settings are only logged by
            // syncWithInstance, except the log hook, interceptor and service classes, which are
            // applied to it.
            if (oldInstance != null) {
                syncWithInstance(oldInstance)
                return oldInstance
            }

            // Without an explicit area host, a debug env uses the env's test update URL; otherwise
            // areaCode supplies the host.
            if (areaHostHolder == null) {
                areaHostHolder =
                    if (env.isDebug()) AreaHostImpl(env.testUpdateUrl()) else areaCode.areaHost()
            }
            // Each service name becomes a LocalSource appended to sources.
            serviceNames?.let { names ->
                sources.addAll(names.map { LocalSource(it, context) }.toMutableList())
            }
            // Logger.setLogger installs this logger globally, so every new build replaces the
            // previously installed one.
            val logger = CommonLogger(logLevel, "NearX.CloudConfig($productId)")
            logHook?.let { logger.setLogHook(it) }
            Logger.setLogger(logger)
            // The context from DeviceUtils is used when it is non-null; otherwise the given
            // context is kept.
            val appContext = DeviceUtils.getContext(context) ?: context

            // A copy of serviceClasses, or an empty list. doInit derives its initial key list from
            // it.
            val services = serviceClasses?.toMutableList() ?: CopyOnWriteArrayList<Class<*>>()

            // The builder's appId is passed in the deviceParams position.
            val cloudConfigCtrl = CloudConfigCtrl(
                appContext,
                env,
                logger,
                sampleRate,
                dataProviderFactory,
                entityConverterFactory,
                callAdapterFactories,
                sources,
                services,
                productId,
                appVersion,
                createDeviceInfo(deviceParamsHolder, context),
                fireUntilFetchedFlag,
                autoRegisterReceiver,
                appId,
                preferLocalCache,
                forceCheck

            )

            // Falls back to DefaultStatisticHandler so a StatisticHandler is always registered.
            val statisticsHandler = statisticHandler
                ?: DefaultStatisticHandler(context.applicationContext, logger)
            cloudConfigCtrl.registerService(StatisticHandler::class.java, statisticsHandler)
            exceptionHandler?.let {
                cloudConfigCtrl.registerService(
                    ExceptionHandler::class.java,
                    it
                )
            }

            cloudConfigCtrl.registerService(IHttpClient::class.java, httpClient)
            // Non-null here, because it was filled in above when it was unset.
            cloudConfigCtrl.registerService(AreaHost::class.java, areaHostHolder!!)
            cloudConfigCtrl.registerService(
                IRetryPolicy::class.java,
                retryPolicyHolder ?: DefaultRetryPolicy()
            )
            cloudConfigCtrl.registerService(INetworkCallback::class.java, networkCallback)

            if (serviceClasses?.isNotEmpty() == true) {
                cloudConfigCtrl.registerServices(interceptor, *serviceClasses!!)
            }

            // Init is dispatched before the instance is cached. On the main thread it is handed to
            // ObservableRunner, so it may still be running when build returns.
            cloudConfigCtrl.dispatchInit()

            ccMap[buildKey] = WeakReference(cloudConfigCtrl)

            return cloudConfigCtrl
        }

        /**
         * appId comes from the builder when non-empty, otherwise from Utils.getAppId, otherwise
         * empty. Region is trimmed and upper-cased, so " cn " becomes "CN". channelId keeps only
         * its last four digits, so 123456 becomes 3456. extMap is copied into a new mutable map.
         */
        private fun createDeviceInfo(
            params: DeviceParams,
            context: Context
        ): DeviceInfo {

            val deviceIdentity = DeviceIdentity(context)

            val appId: String = if (this.appId.isNotEmpty()) {
                this.appId
            } else {
                Utils.getAppId(context) ?: ""
            }

            val packageName = deviceIdentity.packageName
            val versionCode = deviceIdentity.versionCode
            val versionName = deviceIdentity.versionName

            val region = params.region.trim().toUpperCase()
            val brand = params.brand
            val model = params.model
            val channelId = params.channelId % 10000
            val extMap: MutableMap<String, String> = params.extMap.toMutableMap()

            return DeviceInfo(
                appId,
                region,
                packageName,
                versionCode,
                model,
                brand,
                versionName = versionName,
                channelId = channelId,
                extMap = extMap
            )
        }

        /**
         * Compares the builder's settings with the cached controller and only logs the
         * differences. It applies the log hook, a non-default interceptor and the service classes.
         */
        private fun syncWithInstance(ctrl: CloudConfigCtrl) {

            if (env.ordinal != ctrl.env.ordinal) {
                ctrl.logCloudConfig("you have set different apiEnv with same cloudInstance[$productId], current env is ${ctrl.env}")
            }

            if (httpClient != ctrl.getService(IHttpClient::class.java)) {
                ctrl.logCloudConfig("you have reset httpClient with cloudInstance[$productId]")
            }

            if (exceptionHandler != null && exceptionHandler != ctrl.getService(ExceptionHandler::class.java)) {
                ctrl.logCloudConfig("you have reset ExceptionHandler with cloudInstance[$productId]")
            }

            if (statisticHandler != null && statisticHandler != ctrl.getService(StatisticHandler::class.java)) {
                ctrl.logCloudConfig("you have reset StatisticHandler with cloudInstance[$productId]")
            }

            if (retryPolicyHolder != null && retryPolicyHolder != ctrl.getService(IRetryPolicy::class.java)) {
                ctrl.logCloudConfig("you have reset IRetryPolicy with cloudInstance[$productId]")
            }

            if (networkCallback != ctrl.getService(INetworkCallback::class.java)) {
                ctrl.logCloudConfig("you have reset INetworkCallback with cloudInstance[$productId]")
            }

            if (dataProviderFactory != ctrl.dataProviderFactory) {
                ctrl.logCloudConfig("you have set different dataProviderFactory with same cloudInstance[$productId]..")
            }

            if (entityConverterFactory != ctrl.entityConverterFactory) {
                ctrl.logCloudConfig("you have set different entityConverterFactory with same cloudInstance[$productId]..")
            }

            if (callAdapterFactories != ctrl.callAdapterFactories) {
                ctrl.logCloudConfig("you have set different entityAdaptFactories with same cloudInstance[$productId]..")
            }

            // The hook is set on the existing controller's logger, not on a new one.
            if (logHook != null) {
                ctrl.getLogger().setLogHook(logHook!!)
            }

            if (interceptor != Interceptor.getDefault()) {
                val classes = serviceClasses
                if (classes != null && classes.isNotEmpty()) {
                    ctrl.registerServices(interceptor, *classes)
                }
            }
            // Adds the keys of these classes to the data source and starts a fetch unless
            // preferLocalCache is set and a local version exists.
            ctrl.initServices(serviceClasses)
            ctrl.getLogger().w("CloudConfig", "use cached cloudConfig Instance...")
        }
    }

    /**
     * Runs on the discreteDelay HandlerThread. It consumes every message and acts only on what ==
     * 1.
     */
    class DelayHandlerCallback(private val configCtrl: CloudConfigCtrl) : Handler.Callback {

        @Suppress("UNCHECKED_CAST")
        override fun handleMessage(msg: Message): Boolean {
            // 1: delayed update check for the key list in obj
            if (msg.what == 1) {
                // The flag is cleared only after the fetch returns, so no new delayed fetch can be
                // posted while this one is running.
                configCtrl.fetchConfigs(msg.obj as List<String>)
                configCtrl.setDelayPendingFlag(AtomicBoolean(false))
            }
            return true
        }
    }

    /**
     * Allows a check only when strictly more than 90000 ms have passed since lastCheckTime.
     * Example: exactly 90000 ms is still rejected.
     */
    private fun canCheckGateway(): Boolean {
        val currentTime: Long = System.currentTimeMillis()
        if (currentTime - lastCheckTime > GATEWAY_REQUEST_INTERVAL_MS) {
            return true
        }
        logDebug(
            "you has already requested in last ${GATEWAY_REQUEST_INTERVAL_MS / 1000} seconds [Gateway version checker] form Gateway",
            "Update($productId)"
        )
        return false
    }

    /**
     * Within 120000 ms (inclusive) of the last successful check, this returns false unless
     * checkDiscrete is true, in which case it always returns true.
     */
    private fun canCheckUpdate(checkDiscrete: Boolean): Boolean {
        val cur: Long = System.currentTimeMillis()
        if (cur - lastCheckTime <= 2 * 60 * 1000 && !checkDiscrete) {
            logDebug("you has already requested in last 120 seconds from CheckUpdate", "Update($productId)")
            return false
        }
        return true
    }

    /**
     * The first element of the pair serves as the config key in doInit and initServices.
     */
    fun getServiceVersion(service: Class<*>): Pair<String, Int> =
        proxyFactory.configInfo(service)

    override fun <T> getServiceFor(service: Class<T>): T =
        proxyFactory.create(service)

    /**
     * On the main thread the work is handed to ObservableRunner; otherwise doInit runs inline on
     * the calling thread.
     */
    private fun dispatchInit() {
        if (DeviceUtils.isMainThread()) {
            ObservableRunner.run(Runnable {
                Logger.d("CloudConfigCtrl", " running Main Thread")
                doInit()
            })
        } else {
            Logger.d("CloudConfigCtrl", "running IO Thread")
            doInit()
        }
    }

    /**
     * intervalStore must be set up before the initConfigs callback, because fetchConfigsDelayed
     * reads it. AreaHost and IRetryPolicy are found here only because build registered them before
     * dispatchInit.
     */
    private fun doInit() {

        ConfigMonitor.init(context, deviceInfo.packageName)

        intervalStore.setup(forceCheck, intervalParamKey, lastCheckTimeKey)

        getService(AreaHost::class.java)?.run {
            this.attach(this@CloudConfigCtrl)
        }

        // From API 33 the overload with a flag is used, with RECEIVER_EXPORTED. Both paths require
        // broadcasters to hold the CHANGE_NETWORK_STATE permission.
        if (autoRegisterReceiver) {
            val networkFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            stateReceiver = StateReceiver(this, localDataSource)

            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                    stateReceiver,
                    networkFilter,
                    "android.permission.CHANGE_NETWORK_STATE",
                    null,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(
                    stateReceiver,
                    networkFilter,
                    "android.permission.CHANGE_NETWORK_STATE",
                    null
                )
            }
        }

        val uniqueId = ""
        Statistics.init(this.context, uniqueId)
        getService(IRetryPolicy::class.java)?.run {
            this.attach(this@CloudConfigCtrl, this@CloudConfigCtrl.context, deviceInfo.region)
        }
        // One key per service class passed to the builder; the list is empty when none were given.
        val keyList = services.map {
            getServiceVersion(it).first
        }

        // Without fireUntilFetched, initialized is set before the state listener runs. With it,
        // the flag stays false until one of the later compareAndSet calls.
        dataSourceManager.initConfigs(context, sources, keyList) { _, stateListener ->
            if (!isFireUntilFetched()) {
                initialized.set(true)
            }
            stateListener.invoke()
            if (isNetworkAvailable()) {
                // With network, preferLocalCache and a non-zero local version, init finishes
                // without a fetch.
                if (isPreferLocalCache() && localDataSource.version() != 0) {
                    logger.i("InitCheckUpdate", "本地存在配置并且已有网关，初始化不进行请求更新")
                    initialized.compareAndSet(false, true)
                    dataSourceManager.onInitFinished()
                    return@initConfigs
                }
                logger.i("InitCheckUpdate", "")
                // A delayed or skipped fetch also returns false, so in that case onInitFinished
                // below is called without waiting for the fetch. After a successful immediate
                // fetch, the callback returns without calling onInitFinished here.
                val success = fetchConfigsDelayed(false)
                initialized.compareAndSet(false, true)
                logInfo(
                    "on ConfigInstance initialized , net checkUpdating ${if (success) "success" else "failed"}, and fireUntilFetched[${isFireUntilFetched()}]\n"
                )
                if (success) {
                    return@initConfigs
                }
            } else {
                // With no network, the controller is marked initialized and init finishes without
                // a fetch.
                initialized.compareAndSet(false, true)
            }
            dataSourceManager.onInitFinished()
        }
    }

    /**
     * Init all configs with given services.
     * @param services list of service
     **/
    private fun initServices(services: Array<out Class<*>>?) {
        // Reached from syncWithInstance. A null or empty array adds no keys and starts no fetch.
        if (services == null || services.isEmpty()) return
        val keyList = mutableListOf<String>()
        services.forEach {
            keyList.add(getServiceVersion(it).first)
        }
        dataSourceManager.addKeys(keyList)
        if (preferLocalCache && localDataSource.version() != 0) {
            logger.i("InitCheckUpdate", "本地存在配置并且已有网关，初始化不进行请求更新")
        } else {
            fetchConfigsDelayed(false)
        }
    }

    /**
     * Pairs productId with the current local version.
     */
    override fun getIdentity(): Pair<String, Int> = productId to localDataSource.version()

    fun isInitialized() = initialized.get()

    override fun isDebug() = env.isDebug()

    override fun checkUpdateDefault() = checkUpdate(false)

    fun getProductVersion() = deviceInfo.productVersion

    fun getDataSourceState() =
        dataSourceManager.stateListener

    /**
     * Returns false when no INetworkCallback is registered. Build always registers one.
     */
    fun isNetworkAvailable(): Boolean =
        getService(INetworkCallback::class.java)?.isNetworkAvailable() ?: false

    fun getContext() = context

    fun getLogger() = logger

    fun isFireUntilFetched() = fireUntilFetched

    fun isPreferLocalCache() = preferLocalCache

    /**
     * Requests updates for the given keys at once, or posts a delayed request when discrete delay is enabled.
     * @param forceCheck whether to request at once without delay.
     * @param keyList list of keys for checking request.
     */
    fun fetchConfigsDelayed(
        forceCheck: Boolean,
        keyList: List<String> = CopyOnWriteArrayList()
    ): Boolean {
        // Returns true only when an immediate fetch succeeds. A forced call, or a disabled
        // discrete delay, fetches now. Otherwise, if a delay is allowed, one message carrying
        // keyList is posted after intervalStore.delayTime(). If no delay is allowed, nothing
        // happens and false is returned.
        if (forceCheck || !intervalStore.isDiscreteEnabled()) {
            return fetchConfigs(keyList)
        } else if (intervalStore.isDelayAllowed()) {
            if (discreteDelayHandler == null) {
                val threadHolder = HandlerThread("$productId-discreteDelay")
                threadHolder.start()
                discreteDelayHandler = Handler(threadHolder.looper, DelayHandlerCallback(this))
            }
            // hasMessages catches a message still queued. delayPending also covers the time after
            // the message is dequeued until its fetch finishes.
            if (!discreteDelayHandler!!.hasMessages(1)) {
                val start = delayPending.compareAndSet(false, true)
                if (start) {
                    val msgFetch = discreteDelayHandler?.obtainMessage()
                    msgFetch?.apply {
                        what = 1
                        obj = keyList
                        discreteDelayHandler?.sendMessageDelayed(this, intervalStore.delayTime())
                    }
                } else {
                    logger.i("Delay", "当前有任务尚未完成，请稍后重试。")
                }
            } else {
                logger.i("Delay", "正在延迟期间，请稍后重试。")
            }
        }
        return false
    }

    /**
     * Does nothing before initialization. The current network availability is passed through to
     * the data source manager.
     */
    fun updateConfig(configId: String) {
        if (!initialized.get()) {
            return
        }
        dataSourceManager.updateConfig(context, configId, isNetworkAvailable())
    }

    /**
     * logInfo writes at info level (default tag "CloudConfig"), logDebug at debug level with the
     * given tag, and logCloudConfig at debug level under "CloudConfig", as used by
     * syncWithInstance.
     */
    private fun logInfo(msg: Any, tag: String = "CloudConfig") {
        logger.i(tag, msg.toString())
    }

    private fun logDebug(msg: Any, tag: String) {
        logger.d(tag, msg.toString())
    }

    private fun logCloudConfig(msg: String) {
        logger.d("CloudConfig", msg)
    }

}
