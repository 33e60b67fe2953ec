package fleet.dock.impl.region

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object RegionUrlMapperImpl {
    /**
     * Created once, when this object is first accessed, then shared.
     */
    val logger: KLogger = KLoggers.logger(RegionUrlMapperImpl::class)

}
