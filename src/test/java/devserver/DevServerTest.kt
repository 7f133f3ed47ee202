package devserver

import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Base of the tests that run the app against the stand-in server: started before each test, reset after it. */
abstract class DevServerTest {

    @Before
    fun startServer() {
        DevServer.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }
}
