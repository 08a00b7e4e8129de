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

  @JvmStatic
  fun logDebug(tag: String, message: String, vararg args: Any)
  {
    // Disabled logging skips the format, so arguments cost nothing beyond the call itself.
    if (!enabled) return
    // Without arguments the message is not formatted, so a stray format sign in it is kept as
    // written.
    p(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
  }

  @JvmStatic
  fun logVerbose(tag: String, message: String, vararg args: Any)
  {
    if (!enabled) return
    // Verbose output needs both flags set.
    if (!verbose) return
    p(tag, if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
  }

  fun logError(tag: String, message: String, vararg args: Any)
  {
    if (!enabled) return
    severe(tag + ": " + if (args.isNotEmpty()) StringFormatter.format(message, *args) else message)
  }
}
