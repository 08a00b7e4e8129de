package geometry

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadController
import rs.core.thread.ThreadControllerRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The program's threads and clock. The main (UI) thread and the model thread each have a
 * [ThreadController]; [init] creates them when the program starts. The background names all lead
 * to the model thread, the UI names to the main thread.
 */
object Platform {
    private var main: ThreadController? = null
    private var model: ThreadController? = null
    private var modelLooperThread: HandlerThread? = null

    /**
     * Creates the main thread controller for the calling (main) thread and starts the model thread.
     * Called again, it binds a fresh main controller to the current main looper and keeps the model
     * thread.
     */
    @JvmStatic
    fun init() {
        val mainController = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.registerController(mainController, Looper.getMainLooper().thread)
        ThreadControllerRegistry.mainThreadController = mainController
        main = mainController
        if (model == null) {
            val thread = HandlerThread("model")
            thread.start()
            val handler = Handler(thread.looper)
            val ready = CountDownLatch(1)
            // A controller binds to the thread that constructs it, so it is built on the model thread.
            handler.post {
                val controller = HandlerThreadController(handler)
                ThreadControllerRegistry.registerController(controller, thread)
                model = controller
                ready.countDown()
            }
            ready.await()
            modelLooperThread = thread
        }
    }

    @JvmStatic
    val isInitialized: Boolean
        get() = main != null

    // main thread

    @JvmStatic
    fun mainController(): ThreadController = checkNotNull(main) { "Platform is not initialized" }

    @JvmStatic
    fun mainThreadController(): ThreadController = mainController()

    @JvmStatic
    fun getMainThreadController(): ThreadController = mainController()

    @JvmStatic
    fun getMainThread(): ThreadController = mainController()

    @get:JvmName("mainThreadProperty")
    @JvmStatic
    val mainThread: ThreadController
        get() = mainController()

    @JvmStatic
    fun mainThread(): ThreadController = mainController()

    @JvmStatic
    fun uiThread(): ThreadController = mainController()

    @JvmStatic
    fun getMain(): ThreadController = mainController()

    @JvmStatic
    fun uiQueue(): ThreadController = mainController()

    @JvmStatic
    fun getMainQueue(): ThreadController = mainController()

    @JvmStatic
    fun getDispatcher(): ThreadController = mainController()

    @JvmStatic
    fun getScheduler(): ThreadController = mainController()

    @JvmStatic
    fun getThread(): ThreadController = mainController()

    @JvmStatic
    fun thread(): ThreadController = mainController()

    @JvmStatic
    fun defaultThreadController(): ThreadController = mainController()

    @JvmStatic
    fun glThreadController(): ThreadController? = main

    // model (background) thread

    @JvmStatic
    fun modelController(): ThreadController = checkNotNull(model) { "Platform is not initialized" }

    /** The thread of the app's model (the locations and their weather): the main thread. */
    @get:JvmName("modelThreadProperty")
    @JvmStatic
    val modelThread: ThreadController
        get() = mainController()

    @JvmStatic
    fun modelThread(): ThreadController = mainController()

    @JvmStatic
    fun getBackgroundThread(): ThreadController = modelController()

    @get:JvmName("workerThreadProperty")
    @JvmStatic
    val workerThread: ThreadController
        get() = modelController()

    @JvmStatic
    fun workerThread(): ThreadController = modelController()

    @JvmStatic
    fun threadPool(): ThreadController = modelController()

    /** The thread of the model, where files and downloads are handled. */
    @JvmStatic
    fun get(): ThreadController = modelController()

    // the calling thread

    @JvmStatic
    fun currentController(): ThreadController? = ThreadControllerRegistry.currentController()

    @JvmStatic
    fun currentThreadController(): ThreadController? = currentController()

    @JvmStatic
    fun getThreadControllerOrNull(): ThreadController? = currentController()

    /** The calling thread's controller, or the main one where the thread has none. */
    @JvmStatic
    fun getThreadController(): ThreadController = currentController() ?: mainController()

    @get:JvmName("threadControllerProperty")
    @JvmStatic
    val threadController: ThreadController
        get() = getThreadController()

    @JvmStatic
    fun threadController(): ThreadController = getThreadController()

    @JvmStatic
    fun threadManager(): thread.ThreadManager = thread.ThreadManager

    // coroutine scopes and dispatchers

    @JvmStatic
    fun mainDispatcher(): CoroutineDispatcher = Dispatchers.Main

    @JvmStatic
    fun unconfinedDispatcher(): CoroutineDispatcher = Dispatchers.Unconfined

    @JvmStatic
    fun coroutineScope(): CoroutineScope = getThreadController()

    @JvmStatic
    fun scope(): ThreadController = getThreadController()

    @JvmStatic
    fun dispatcher(): ThreadController = getThreadController()

    @JvmStatic
    fun taskPool(): ThreadController = getThreadController()

    @JvmStatic
    fun taskScope(): ThreadController = getThreadController()

    @get:JvmName("taskControllerProperty")
    @JvmStatic
    val taskController: ThreadController
        get() = getThreadController()

    @JvmStatic
    val backgroundExecutor: Executor by lazy { Executors.newCachedThreadPool() }

    // clock

    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun timeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    @get:JvmName("currentTimeMsProperty")
    @JvmStatic
    val currentTimeMs: Long
        get() = System.currentTimeMillis()

    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getTimeMs(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getTimeMillis(): Long = System.currentTimeMillis()

    @JvmStatic
    fun time(): Long = System.currentTimeMillis()

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun nanoTime(): Long = System.nanoTime()

    /** A seed for random generators. */
    @JvmStatic
    fun randomSeed(): Long = System.nanoTime()

    @JvmStatic
    fun current(): Long = System.nanoTime()

    /** [amountMicros] millionths of [currencyCode] as a price of the default locale, e.g. "$4.99". */
    @JvmStatic
    fun formatPrice(currencyCode: String, amountMicros: Long): String {
        val format = java.text.NumberFormat.getCurrencyInstance()
        format.currency = java.util.Currency.getInstance(currencyCode)
        return format.format(amountMicros / 1_000_000.0)
    }

    /** The number in the given printf pattern, as the user's locale writes it. */
    fun format(n: Float, pattern: String): String = String.format(pattern, n)
}
