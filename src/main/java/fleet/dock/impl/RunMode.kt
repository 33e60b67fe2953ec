package fleet.dock.impl

import fleet.dock.connectors.PostInstallationType

/**
 * How this dock was started: a normal run, a post-installation run of the given type, or a run that
 * generates the AppCDS class list.
 */
sealed class RunMode {
  object Default : RunMode()

  data class PostInstallation(val type: PostInstallationType) : RunMode()

  object GenerateAppCdsClassList : RunMode()
}
