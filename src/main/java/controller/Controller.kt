package controller

/**
 * A part of the app that works while it is active; a subclass starts its work when it is made
 * active and stops it when it is made inactive.
 */
abstract class Controller {
    open var isActive: Boolean = false
        protected set
}
