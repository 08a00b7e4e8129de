package yo.dev

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start command: plays the host's part. Robolectric offers its sandbox only through its JUnit
 * runner, so this runs [AppSession] with JUnit.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Before the Application: the app's clients take the proxy and trust settings as they are made.
        server.standin.StandInServer.startUnlessOff()
        val result = JUnitCore().run(AppSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        server.standin.StandInServer.current?.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
