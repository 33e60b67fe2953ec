package fleet.dock.impl.license

/**
 * Holds the dock's region URL mapper, set by withLicenseApi(regionUrlMapper, body).
 */
internal object FleetMachineIdProvider {
  @Volatile
  var urlMapper: (suspend (String) -> String)? = null
    private set

  fun setRegionUrlMapper(regionUrlMapper: suspend (String) -> String) {
    urlMapper = regionUrlMapper
  }
}
