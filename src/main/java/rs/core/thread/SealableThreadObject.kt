/*
 * Base for objects that can be checked against their owning thread and frozen by sealing, with
 * both states shared down a tree of children. Sealing and thread protection spread to the
 * children. Once an object is sealed, assertSeal throws unless the change runs inside
 * modifySealed, and its thread checks are skipped.
 */
package rs.core.thread

import geometry.Platform

abstract class SealableThreadObject {
  private var isModifyingSealed = false
  var isSealed = false
    private set
  private val children: MutableList<SealableThreadObject> = mutableListOf()

  var isThreadProtected = true
    set(value) {
      field = value
      for (i in children) {
        i.isThreadProtected = value
      }
    }

  var threadController: ThreadController? = null

  constructor() {
    threadController = Platform.currentController()
      ?: Platform.mainController()
  }

  constructor(threadController: ThreadController?) {
    this.threadController = threadController
  }

  private fun propagateModifyingSealed(isModifyingSealed: Boolean) {
    this.isModifyingSealed = isModifyingSealed
    assertThread()
    for (i in children) {
      i.propagateModifyingSealed(isModifyingSealed)
    }
  }

  protected fun assertSeal() {
    if (isSealed && !isModifyingSealed) {
      throw IllegalStateException("sealed")
    }
  }

  protected fun assertThread() {
    if (!isThreadProtected) {
      return
    }
    // Checks are skipped when there is no controller, when the object is sealed, or when the
    // calling thread has no registered controller.
    val controller = threadController ?: return
    if (isSealed) {
      return
    }
    Platform.currentController() ?: return
    controller.checkThread()
  }

  fun modifySealed(code: () -> Unit) {
    propagateModifyingSealed(true)
    code()
    propagateModifyingSealed(false)
  }

  protected fun addInterThreadChild(child: SealableThreadObject) {
    // The child takes on the parent's current flags, so the whole tree stays consistent.
    child.isThreadProtected = isThreadProtected
    child.isSealed = isSealed
    child.propagateModifyingSealed(isModifyingSealed)
    children.add(child)
  }

  protected fun removeInterThreadChild(child: SealableThreadObject) {
    // Throws IllegalStateException if the child was never added.
    check(children.remove(child))
  }

  fun seal() {
    for (i in children) {
      i.seal()
    }
    isSealed = true
  }


}
