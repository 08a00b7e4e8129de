/*
 * An abstract class that declares no members at all.
 */
package app.help;

public abstract class HelpBase {
}
