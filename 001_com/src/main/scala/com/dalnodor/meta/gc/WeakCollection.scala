/*
 * Tracks objects through weak references in a deque, so holding them here does not keep them
 * alive; check moves live entries to the back and drops cleared ones, returning how many it
 * dropped.
 */
package com.dalnodor.meta.gc

import java.lang.ref.WeakReference
import java.util

class WeakCollection[A <: AnyRef] {
  val container = new util.ArrayDeque[WeakReference[A]]()

  @inline final def check(x: Int): Int = {
    check(x, 0)
  }

  // Walks up to x entries, dropping cleared references and re-queueing live ones.
  @inline final def check(x: Int, count: Int): Int = {
    if (!container.isEmpty) {
      val elem = container.poll()
      if (elem.get() == null) {
        // A dropped entry leaves x unchanged, so while x exceeds 1 only live entries use up the
        // budget; check(1) on [cleared, live] drops one entry and returns 1.
        if (x > 1) {
          check(x, count + 1)
        } else {
          count + 1
        }
      } else {
        container.offer(elem)
        if (x > 1) {
          check(x - 1, count)
        } else {
          count
        }
      }
    } else {
      count
    }
  }

  def checkForAllCleanups(): Unit = {
    check(container.size())
  }

  def foreachAndClear(f: (A) => Any): Unit = {
    var weak = container.poll()
    while (weak != null) {
      val elem = weak.get()
      if (elem != null) {
        f(elem)
      }
      weak = container.poll()
    }
  }

  def add(x: A): Boolean = {
    container.add(new WeakReference[A](x))
  }
}
