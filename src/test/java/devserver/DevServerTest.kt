package devserver

import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import testing.ComposeNodes

/** Base of the tests that run the app against the stand-in server: started before each test, reset after it. */
abstract class DevServerTest {

    @Before
    fun startServer() {
        DevServer.start(RuntimeEnvironment.getApplication())
    }

    /** Compose's main-thread work, left waiting by the test before in this JVM, runs again (see [ComposeNodes.resumeMainDispatcher]). */
    @Before
    fun resumeCompose() {
        ComposeNodes.resumeMainDispatcher()
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }
}
