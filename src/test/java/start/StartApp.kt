package start

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start command: starts the app under Robolectric from the manifest's launcher activity and walks
 * through it step by step (run by tools/start.sh, see README "Start the app"). The sandbox comes from
 * JUnit's RobolectricTestRunner, so this runs [StartRun] with JUnitCore and passes it the steps.
 */
fun main(args: Array<String>) {
    System.setProperty("start.steps", args.joinToString("\n"))
    System.getenv("START_QUALIFIERS")?.let { System.setProperty("start.qualifiers", it) }
    System.getenv("START_DEBUGGABLE")?.let { System.setProperty("start.debuggable", it) }
    val result = JUnitCore().run(StartRun::class.java)
    for (failure in result.failures) {
        val e = failure.exception
        if (e.javaClass.simpleName == "StartError") {
            System.err.println("start: ${e.message}")
        } else {
            System.err.println("start: failed")
            e.printStackTrace()
        }
    }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
