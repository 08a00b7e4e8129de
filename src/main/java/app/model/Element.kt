/*
 * Adds a mutable marked flag, initially false, to every element.
 */
package app.model

abstract class Element(id: String) : Node(id) {
    var marked = false
}
