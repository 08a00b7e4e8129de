package yo.dev

import org.junit.rules.ExternalResource
import server.standin.StandInServer

/** The server stand-in, started before each test and stopped after it. */
class StandInServerRule : ExternalResource() {
    lateinit var server: StandInServer
        private set

    override fun before() {
        server = StandInServer.start()
    }

    override fun after() {
        server.stop()
    }
}
