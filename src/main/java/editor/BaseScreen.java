/*
 * Declares an abstract class with no members, so it holds no state or behavior.
 */
package editor;

public abstract class BaseScreen {
}
