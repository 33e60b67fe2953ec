/*
 * Serves DockPaths lookups from a map of DockPath keys to Lazy values built at construction.
 * Entries taken from the distribution layout, logs directory and user home are fixed then. The
 * rest run a provider-backed helper on first lookup and keep that result. Shared config and caches
 * lazies feed the paths derived from them.
 */
package fleet.dock.impl

import fleet.dock.api.DockPath
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.connectors.DockPathKeys
import java.nio.file.Path

internal class DockPathsImpl(
  distributionLayout: FleetDistributionLayout,
  logsDirectoryPath: Path,
  dockVersion: String
) : DockPaths {

  // Paths known up front are resolved eagerly; derived ones are computed on first access.
  val map: Map<DockPath<*>, Lazy<Any?>> = buildMap {
    put(DockPathKeys.fleetCfgPath, lazyOf(
      distributionLayout.distributionDirectory()?.resolve("Fleet.cfg")
    ))
    put(DockPathKeys.bundledCodeCachePath, lazyOf(
      distributionLayout.bundledCodeCacheDirectory()
    ))
    put(DockPathKeys.defaultShipDescriptorPath, lazyOf(
      distributionLayout.bootstrapDirectory().resolve("ship.json")
    ))
    put(DockPathKeys.defaultBundlesDescriptorsPath, lazyOf(
      distributionLayout.bootstrapDirectory().resolve("bundles.json")
    ))
    put(DockPathKeys.launcherPath, lazyOf(
      distributionLayout.launcherFile()
    ))
    put(DockPathKeys.printEnvPath, lazyOf(
      distributionLayout.printenvFile()
    ))
    // The user home is read once during construction and shared by the user-home entry and the
    // config and caches lazies.
    val userHome = UserHome.getUserHome()
    val configPath = lazy { configPath(userHome) }
    put(DockPathKeys.configPath, configPath)
    put(DockPathKeys.logsPath, lazyOf(logsDirectoryPath))
    val cachesPath = lazy { cachesPath(userHome) }
    put(DockPathKeys.cachesPath, cachesPath)
    // Forcing this entry first forces the shared caches lazy, so the code-cache and heap-dump
    // paths use one caches directory, computed once.
    put(DockPathKeys.codeCachePath, lazy { codeCachePath(cachesPath.value) })
    put(DockPathKeys.heapDumpPath, lazy { heapDumpPath(cachesPath.value) })
    put(DockPathKeys.bundledIntelliJPath, lazy {
      bundledIntelliJPath(distributionLayout)
    })
    put(DockPathKeys.userHomePath, lazyOf(userHome))
    put(DockPathKeys.preferencesPath, lazy { preferencesPath(configPath.value) })
    put(DockPathKeys.keymapPath, lazyOf(
      distributionLayout.keymapFile()
    ))
    // This is null when the layout has no distribution directory; with dockVersion 1.2 it is
    // cds/fleet-1.2.jsa under that directory.
    put(DockPathKeys.appCDSDumpPath, lazyOf(
      distributionLayout.distributionDirectory()?.resolve("cds/fleet-$dockVersion.jsa")
    ))
    put(DockPathKeys.appCDSDumpExecutablePath, lazy {
      appCDSDumpExecutable()
    })
    put(DockPathKeys.appCDSBuildClassListExecutablePath, lazy {
      appCDSBuildClassListExecutable()
    })
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getPath(key: DockPath<T>): T? {
    // Unknown keys give null. The cast is unchecked, so a stored value that does not match T fails
    // only where the caller uses it.
    return map[key]?.value as T
  }

}

// Each path is handed on to its provider.
private fun configPath(userHome: Path?): Path = ConfigPathProvider(userHome!!)()

/**
 * A null user home raises NullPointerException here, on the first access of the lazy entry rather
 * than at construction.
 */
private fun cachesPath(userHome: Path?): Path = CachesPathProvider(userHome!!)()

/**
 * The caches path is already resolved, so it is wrapped again with lazyOf because the provider
 * takes a Lazy.
 */
private fun codeCachePath(cachesPath: Path): Path = DownloadedCodeCachePathProvider(lazyOf(cachesPath))()

private fun heapDumpPath(cachesPath: Path): Path = HeapDumpsPathProvider(lazyOf(cachesPath))()

private fun bundledIntelliJPath(distributionLayout: FleetDistributionLayout): Path? = BundledIntelliJPathProvider(distributionLayout)()

private fun preferencesPath(configPath: Path): Path = PreferencesPathProvider(lazyOf(configPath))()

private fun appCDSDumpExecutable(): Path? = CdsPathProvider()

private fun appCDSBuildClassListExecutable(): Path? = ClassListPathProvider()
