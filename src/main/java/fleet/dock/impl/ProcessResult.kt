/*
 * Pairs a process's standard output and standard error as text.
 */
package fleet.dock.impl

internal data class ProcessResult(val stdout: String, val stderr: String)
