package com.dalnodor.meta.gc

import java.lang.ref.{PhantomReference, ReferenceQueue}

import scala.annotation.unchecked.uncheckedVariance

/** Tells which registered objects have been garbage collected, by the id they were registered with. */
object CleanupDetector {

  trait SimpleCleanupDetector[+T] {
    def register(ref: Any, id: T @uncheckedVariance): Unit
    /** Hands the ids of up to max collected objects to f; returns how many there were. */
    def check(max: Int)(f: T => Unit): Int
    def checkForAllCleanups(f: T => Unit): Unit = while (check(Int.MaxValue)(f) > 0) {}
    /** How many objects were registered. */
    def registeredCleanup: Int
    /** How many registered objects are not collected yet. */
    def cleanupsLeft: Int
  }

  class SimplePhantomBasedCleanupDetector[+T] extends SimpleCleanupDetector[T] {
    private val queue = new ReferenceQueue[Any]()
    private class Ref(obj: Any, val id: T @uncheckedVariance) extends PhantomReference[Any](obj, queue)
    private val refs = java.util.concurrent.ConcurrentHashMap.newKeySet[Ref]()
    private var registered = 0

    def register(ref: Any, id: T @uncheckedVariance): Unit = {
      registered += 1
      refs.add(new Ref(ref, id))
    }

    def check(max: Int)(f: T => Unit): Int = {
      var count = 0
      var next = if (max > 0) queue.poll() else null
      while (next != null) {
        val r = next.asInstanceOf[Ref]
        refs.remove(r)
        count += 1
        f(r.id)
        next = if (count < max) queue.poll() else null
      }
      count
    }

    def registeredCleanup: Int = registered
    def cleanupsLeft: Int = refs.size
  }

  /** Runs code once an object has been collected. */
  trait Detector {
    def onCleanup(obj: AnyRef, f: () => Unit): Unit
  }

  object Detectors {
    /** Runs the code on its own thread, right after the collection is noticed. */
    object PhantomBasedCleanupDetector extends Detector {
      def onCleanup(obj: AnyRef, f: () => Unit): Unit = one.jpro.jmemorybuddy.CleanupDetector.onCleanup(obj, () => f())
    }
  }

  implicit class CleanupOps(private val obj: AnyRef) {
    def onCleanup(f: => Unit)(detector: Detector): Unit = detector.onCleanup(obj, () => f)
  }
}
