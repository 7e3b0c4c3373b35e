/*
 * Stand-in for the reactive UI library's extension storage (its maker's, not served): extension
 * maps for objects that have no place of their own for them.
 */
package simplefx.macros

import java.lang.ref.WeakReference

object Extension {
  /** Extension maps by object, held weakly on both sides; setRef keeps a map alive with its object. */
  val weakMap: java.util.Map[AnyRef, WeakReference[java.util.Map[AnyRef, AnyRef]]] =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap[AnyRef, WeakReference[java.util.Map[AnyRef, AnyRef]]]())

  /** Names the observable of x that carries x's extension map. */
  def setRefProp[A](f: A => javafx.beans.Observable): A => javafx.beans.Observable = f

  /** Ties the lifetime of map to x, through a listener on the observable that prop names. */
  def setRef[A](x: A, map: java.util.Map[AnyRef, AnyRef], prop: A => javafx.beans.Observable): Unit =
    prop(x).addListener(new KeepAlive(map))

  private class KeepAlive(val map: AnyRef) extends javafx.beans.InvalidationListener {
    def invalidated(o: javafx.beans.Observable): Unit = ()
  }

  private val maps = java.util.Collections.synchronizedMap(new java.util.WeakHashMap[AnyRef, java.util.Map[AnyRef, AnyRef]]())

  def mapOf(x: AnyRef): java.util.Map[AnyRef, AnyRef] = maps.synchronized {
    val existing = maps.get(x)
    if (existing != null) existing
    else {
      val map = new java.util.HashMap[AnyRef, AnyRef]()
      maps.put(x, map)
      map
    }
  }
}
