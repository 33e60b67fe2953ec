/*
 * Runs dock internals in-process, without a subprocess: ERROR logs carrying a workspace UID that
 * turn into ship notifications, thread and coroutine dumps when shutdown outlives its timeout, and
 * machine ids. It also covers heap dump VM options, FUS start and stop reports, the debug probes
 * flag, and the watchdog that ends the dock once no ship is left. Log output is captured by
 * attaching a logback ListAppender to a named logger for the length of a block. JVM-wide state (VM
 * options, System.out, a system property) is saved first and restored in finally blocks, so it
 * does not leak into other tests.
 */
package fleet.dock.impl

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.sun.management.HotSpotDiagnosticMXBean
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.defaultShipDescriptor
import fleet.dock.connectors.machineId
import fleet.dock.impl.fus.loadMachineId
import fleet.dock.impl.fus.withAnonymizedMachineIdGenerator
import fleet.dock.impl.fus.withMachineId
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory
import org.slf4j.MDC

class OperationsTest {
  /**
   * The cast needs logback as the SLF4J backend. events.list is live, so the body sees events
   * appended while it runs. The appender is detached even when the body throws.
   */
  private fun <T> withEvents(loggerName: String, body: (List<ILoggingEvent>) -> T): T {
    val logger = LoggerFactory.getLogger(loggerName) as Logger
    val events = ListAppender<ILoggingEvent>().apply { start() }
    logger.addAppender(events)
    try {
      return body(events.list)
    }
    finally {
      logger.detachAppender(events)
    }
  }

  @Test
  fun errorWithWorkspaceUidIsShownInThatWorkspaceShip() = withUserHome { home ->
    val logs = home.resolve("logs")
    // The logger comes from withLogging, which writes to `logs`; the file is checked once the
    // block has ended.
    withLogging(home.resolve("config"), logs) { logger ->
      runBlocking(Dispatchers.Default) {
        withTimeout(60_000) {
          // The scope is checked against FleetDockLogbackConfigurator.shipScope, the scope logging
          // is expected to reach while this block runs.
          withShipScope(home) { scope ->
            assertSame(scope, FleetDockLogbackConfigurator.shipScope.get())
            val descriptor = coroutineContext.defaultShipDescriptor
            // Two workspace ships whose workspaceUIDs differ, so a routed error must pick only the
            // matching one.
            val ws = scope.launchShip(descriptor, LocalWorkspaceParams.type, ShipParams("""{"workspaceUID":"ws-1"}"""), emptyMap(), ShipId("ws")).await()
            val other = scope.launchShip(descriptor, LocalWorkspaceParams.type, ShipParams("""{"workspaceUID":"ws-2"}"""), emptyMap(), ShipId("other")).await()
            // This error has no workspaceUID in the MDC, so no ship may show it.
            logger.error(RuntimeException("no workspace"), "unrelated error")
            // putCloseable removes the MDC key when `use` ends, so only the two calls inside carry
            // ws-1.
            MDC.putCloseable("workspaceUID", "ws-1").use {
              logger.warn(RuntimeException("only a warning")) { "a warning" }
              logger.error(RuntimeException("bad thing"), "boom")
            }
            // only the ERROR with this workspace's UID reaches it, once
            val shown = ws.state.first { it["notifications"] != "[]" }.getValue("notifications")
            assertTrue(shown.contains("boom") && shown.contains("bad thing") && !shown.contains("warning") && !shown.contains("unrelated"), shown)
            // Exactly one "boom": the error reached the ship once.
            assertEquals(1, Regex("boom").findAll(shown).count())
            // This reads the other ship's state only at this moment; its list is still empty then.
            assertEquals("[]", other.state.value["notifications"])
          }
        }
      }
    }
    // dock.log is read after withLogging has returned.
    val log = logs.resolve("dock.log")
    assertTrue(log.exists())
    assertTrue(log.readText().contains("boom"))
  }

  @Test
  fun shutdownOutlivingItsTimeoutWritesDumps() = runBlocking {
    // Only events from the WithDockExit logger are captured, so the message checks see just
    // awaitShutdown's reports.
    withEvents(WithDockExit::class.java.name) { events ->
      runBlocking {
        val logs = Files.createTempDirectory("logs")
        // A completed job finishes within the 100 ms timeout, so nothing is dumped.
        awaitShutdown(100, Job().apply { complete() }, logs, null)
        assertEquals(emptyList(), logs.listDirectoryEntries())

        // A fresh Job never completes, so the timeout passes. A thread dump with this thread's
        // quoted name is written, and there is no coroutine dump because no probes were given.
        awaitShutdown(100, Job(), logs, null)
        val threadDump = logs.listDirectoryEntries("shutdown-thread-dump-*.txt").single()
        assertTrue(threadDump.readText().contains("\"${Thread.currentThread().name}\""))
        assertEquals(emptyList(), logs.listDirectoryEntries("shutdown-coroutines-dump-*"))
        assertTrue(events.single().formattedMessage.contains("thread dump written to '$threadDump'"))

        val probesLogs = Files.createTempDirectory("logs")
        // These probes run the block directly and print fixed text as their coroutine dump, so the
        // file's content can be checked word for word.
        val probes = object : FleetDebugProbes {
          override fun withDebugProbes(block: () -> Unit) = block()
          override fun dumpCoroutines(out: PrintStream) = out.print("coroutines of the dock")
          override fun install() {}
          override fun uninstall() {}
        }
        awaitShutdown(100, Job(), probesLogs, probes)
        val coroutinesDump = probesLogs.listDirectoryEntries("shutdown-coroutines-dump-*.txt").single()
        assertEquals("coroutines of the dock", coroutinesDump.readText())
        // The earlier thread dump event is still in the list, so the last event is the newest.
        assertTrue(events.last().formattedMessage.endsWith("coroutines dump written to '$coroutinesDump'"))
      }
    }
  }

  @Test
  fun machineIdHeapDumpDebugProbesAndStatistics() = withUserHome { home ->
    runBlocking {
      // Two loads in the same user home return the same id.
      val id = loadMachineId()
      assertEquals(id, loadMachineId())
      // withMachineId exposes the id as a deferred under the machineId context key, and it is the
      // same instance as the one in the context.
      withMachineId { deferred ->
        assertEquals(id, deferred.await())
        assertSame(deferred, coroutineContext[machineId]?.value)
      }
      // A different user home gives a different id.
      assertNotEquals(id, withUserHome { loadMachineId() })

      withDockPaths(FleetDistributionLayout(distribution), "1.0.0", home.resolve("logs")) { dockPaths ->
        val bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
        // These VM options are JVM-wide, so they are saved and restored in finally to keep
        // setupHeapDump from affecting other tests.
        val previousPath = bean.getVMOption("HeapDumpPath").value
        val previousOnOom = bean.getVMOption("HeapDumpOnOutOfMemoryError").value
        try {
          setupHeapDump(dockPaths)
          // setupHeapDump points HeapDumpPath at the dock path's heap dump directory, creates that
          // directory and turns on dumps on OutOfMemoryError.
          val heapDumps = dockPaths.getPath(DockPathKeys.heapDumpPath)!!
          assertEquals(heapDumps.toString(), bean.getVMOption("HeapDumpPath").value)
          assertEquals("true", bean.getVMOption("HeapDumpOnOutOfMemoryError").value)
          assertTrue(Files.isDirectory(heapDumps))
        }
        finally {
          bean.setVMOption("HeapDumpPath", previousPath)
          bean.setVMOption("HeapDumpOnOutOfMemoryError", previousOnOom)
        }

        withEvents("fleet.reporting.fus") { events ->
          runBlocking {
            // The JVM start is put 5 s in the past, so the reported opened time must be at least
            // 5000.
            val jvmStart = System.currentTimeMillis() - 5_000
            val statistics = DockStartupStatistics(jvmStart, jvmStart, jvmStart)
            HttpClient(CIO).use { client ->
              withAnonymizedMachineIdGenerator {
                // withMainFus puts the FUS API on the coroutine context that reportAppStartStop
                // needs.
                withMainFus(TestHttpClientApi(client), { it }, dockPaths, "1.0.0", this) {
                  DockLifecycleReports.reportAppStartStop(LifecycleReports.AppType.Server, statistics) {
                    // While the block runs, only the opened report has been logged.
                    val opened = events.single().formattedMessage
                    val match = Regex("""\[DOCK] dock\.lifecycle\.app\.opened \[Server, (\d+)]""").matchEntire(opened)
                    assertTrue(match != null && match.groupValues[1].toLong() >= 5_000, opened)
                  }
                }
              }
            }
            // Once reportAppStartStop returns, the closed report follows, two events in all.
            assertTrue(Regex("""\[DOCK] dock\.lifecycle\.app\.closed \[\d+]""").matches(events.last().formattedMessage), events.last().formattedMessage)
            assertEquals(2, events.size)
          }
        }
        // the dock's statistics API has to be in the context
        val missing = assertFailsWith<IllegalArgumentException> {
          // This call runs outside withMainFus, so no FUS API is in the context.
          DockLifecycleReports.reportAppStartStop(LifecycleReports.AppType.Server, DockStartupStatistics(0, 0, 0)) {}
        }
        assertEquals("Fus Api should be on coroutine context", missing.message)
      }
    }

    // The property and System.out are global, so both are saved and put back in finally.
    val previousFlag = System.getProperty("fleet.coroutines.debug.probes.enabled")
    val previousOut = System.out
    val out = ByteArrayOutputStream()
    try {
      System.setOut(PrintStream(out, true))
      val handed = mutableListOf<FleetDebugProbes?>()
      System.clearProperty("fleet.coroutines.debug.probes.enabled")
      // Without the flag nothing is printed, and the block receives null.
      withDebugProbes(ModuleLayer.boot()) { handed += it }
      assertEquals("", out.toString())
      System.setProperty("fleet.coroutines.debug.probes.enabled", "true")
      withDebugProbes(ModuleLayer.boot()) { handed += it }
      // With the flag set, a warning is printed, yet the block still receives null, as the next
      // assertion shows.
      assertTrue(out.toString().startsWith("WARNING: `-Dfleet.coroutines.debug.probes.enabled=true` has no effect on this build"))
      assertEquals(listOf<FleetDebugProbes?>(null, null), handed)
    }
    finally {
      System.setOut(previousOut)
      // Clearing, rather than setting a value, restores a property that was absent before.
      if (previousFlag == null) System.clearProperty("fleet.coroutines.debug.probes.enabled")
      else System.setProperty("fleet.coroutines.debug.probes.enabled", previousFlag)
    }
  }

  @Test
  fun watchdogQuitsOnlyOnceNoShipIsLeft() = runBlocking {
    // Every member except shipIfCompleted throws, so an unexpected call on the handle fails the
    // test.
    val handle = object : ShipHandle {
      override suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit) = error("unused")
      override fun shutdown() = error("unused")
      override suspend fun join() = error("unused")
      override suspend fun await(): Ship = error("unused")
      override fun shipIfCompleted(): Ship? = null
    }
    val info = RunningShipInfo(ShipType("t"), ShipParams("{}"), emptyMap(), ShipDescriptor("s", ShipDescriptor.Version("1")), handle, emptyMap())
    // The watchdog reads this flow; emptying it is what should let the dock exit.
    val ships = MutableStateFlow(mapOf(ShipId("s") to info))
    val shipScope = object : ShipScope {
      override val ships = ships
      override fun launchShip(descriptor: ShipDescriptor, shipType: ShipType, shipParams: ShipParams, transientShipParams: Map<String, Any?>,
                              shipId: ShipId): ShipHandle = error("unused")
      override fun restartShip(shipId: ShipId, descriptor: ShipDescriptor?): ShipHandle? = error("unused")
    }
    withTimeout(30_000) {
      withDockExit("watchdog-test") { dockExit ->
        withWatchDog(shipScope, dockExit, timeout = 200) {
          // While one ship is listed, dockExit stays incomplete for a full second.
          assertNull(withTimeoutOrNull(1_000) { dockExit.join() })
          val emptied = System.nanoTime()
          ships.value = emptyMap()
          dockExit.join()
          // The exit comes at least 200 ms (200_000_000 ns) after the list emptied, so the
          // watchdog waited out its timeout.
          assertTrue(System.nanoTime() - emptied >= 200_000_000)
        }
      }
    }
  }
}
