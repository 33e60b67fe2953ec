// Stand-in for the IDE diagnostics library (com.intellij.diagnostic): a thread dump of this JVM
// taken from ThreadMXBean.
package com.intellij.diagnostic

import java.lang.management.ManagementFactory

object ThreadDumper {
  fun dumpThreadsToString(): String {
    val bean = ManagementFactory.getThreadMXBean()
    return buildString {
      for (info in bean.dumpAllThreads(bean.isObjectMonitorUsageSupported, bean.isSynchronizerUsageSupported)) {
        append("\"${info.threadName}\" #${info.threadId} ${info.threadState}")
        info.lockName?.let { append(" on $it") }
        info.lockOwnerName?.let { append(" owned by \"$it\"") }
        append('\n')
        for (frame in info.stackTrace) {
          append("\tat $frame\n")
        }
        append('\n')
      }
    }
  }
}
