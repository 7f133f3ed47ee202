/*
 * Asks the Flap service to check a host name and maps the network result to a Resource of its
 * success flag.
 */
package app.altavo.login

import network.NetworkResult
import com.flipboard.networking.flap.data.FlapResult
import network.FlapService
import mapper.map
import resource.Resource

public class AltavoRepository(
  private val flapService: FlapService,
) {
  suspend fun verifyHost(hostName: String): Resource<Boolean?> {
    val result: NetworkResult<FlapResult> = flapService.checkHost(hostName)
    return result.map { it.success }
  }
}
