// Stand-in for the device id library (fleet.reporting.anonymization): the id is kept in a file
// under the user home, so it stays the same across runs.
package fleet.reporting.anonymization

import fleet.dock.bootstrap.UserHome
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

object DeviceIdManager {
  interface DeviceIdToken

  @Synchronized
  fun getOrGenerateId(token: DeviceIdToken, name: String): String {
    val file = UserHome.getUserHome()!!.resolve("device-id").resolve(name)
    if (file.exists()) {
      return file.readText()
    }
    val id = UUID.randomUUID().toString()
    file.parent.createDirectories()
    file.writeText(id)
    return id
  }
}
