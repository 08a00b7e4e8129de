/*
 * Hands debug and verbose messages to rs.core's p and error messages to severe, and logs nothing
 * at all unless the enabled flag is set. Verbose output also needs the verbose flag. Arguments go
 * through StringFormatter only when some are given. Every other entry point forwards to logDebug
 * or logError, and those without a tag use the private tag "app".
 */
package app.logging

import rs.core.p
import rs.core.severe
import text.StringFormatter

object Logger
{
  @JvmField
  var enabled = false
  @JvmField
  var verbose = false
  @JvmField
  var trace = false

  @JvmStatic
  fun logDebug(tag: String, message: String, vararg args: Any)
  {
    if (!enabled) return
    // With no args the message skips formatting, so any placeholders in it reach p exactly as
    // written.
    p(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
  }

  @JvmStatic
  fun logVerbose(tag: String, message: String, vararg args: Any)
  {
    if (!enabled) return
    // Verbose lines appear only when both enabled and verbose are true.
    if (!verbose) return
    p(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
  }

  @JvmStatic
  fun logError(tag: String, message: String, vararg args: Any)
  {
    if (!enabled) return
    // The tag is folded into the text itself, e.g. tag "net" and message "down" give "net: down".
    rs.core.severe(tag + ": " + if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
  }

  // The names other parts of the program log under.

  @JvmStatic
  fun log(tag: String, message: String, vararg args: Any) = logDebug(tag, message, *args)

  @JvmStatic
  fun log(message: String) = logDebug(TAG, message)

  @JvmStatic
  fun logf(tag: String, message: String, vararg args: Any) = logDebug(tag, message, *args)

  @JvmStatic
  fun logFormat(tag: String, message: String, vararg args: Any) = logDebug(tag, message, *args)

  @JvmStatic
  fun logFormatted(tag: String, message: String, vararg args: Any) = logDebug(tag, message, *args)

  @JvmStatic
  fun logTagged(tag: String, message: String, vararg args: Any) = logDebug(tag, message, *args)

  @JvmStatic
  fun debugFormat(tag: String, message: String, vararg args: Any) = logDebug(tag, message, *args)

  @JvmStatic
  fun debug(tag: String, message: String) = logDebug(tag, message)

  @JvmStatic
  fun debug(message: String) = logDebug(TAG, message)

  @JvmStatic
  fun d(tag: String, message: String) = logDebug(tag, message)

  @JvmStatic
  fun d(message: String) = logDebug(TAG, message)

  @JvmStatic
  fun i(tag: String, message: String) = logDebug(tag, message)

  @JvmStatic
  fun info(message: String) = logDebug(TAG, message)

  fun info(tag: String, message: String) = logDebug(tag, message)

  @JvmStatic
  fun infoWithTag(tag: String, message: String) = logDebug(tag, message)

  @JvmStatic
  fun logInfo(message: String) = logDebug(TAG, message)

  @JvmStatic
  fun write(message: String) = logDebug(TAG, message)

  @JvmStatic
  fun warn(tag: String, message: String) = logError(tag, message)

  @JvmStatic
  fun warning(message: String) = logError(TAG, message)

  @JvmStatic
  fun severe(message: String) = logError(TAG, message)

  @JvmStatic
  fun error(tag: String, message: String) = logError(tag, message)

  @JvmStatic
  fun e(message: String) = logError(TAG, message)

  // Sends only the throwable's toString, while logException below sends the whole stack trace.
  @JvmStatic
  fun logError(e: Throwable) = logError(TAG, e.toString())

  @JvmStatic
  fun logException(e: Throwable) = logError(TAG, e.stackTraceToString())

  // Tag used by every overload that takes no tag argument.
  private const val TAG = "app"

  // Each argument is turned into text first, so a null argument is formatted as "null" and not
  // rejected.
  @JvmStatic
  fun debug(tag: String, message: String, vararg args: Any?) = logDebug(tag, message, *args.map { it.toString() }.toTypedArray())
}
