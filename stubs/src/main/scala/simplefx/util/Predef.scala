/*
 * Stand-in for the reactive UI library's utilities (its maker's, not served). Written from the
 * callers alone.
 */
package simplefx.util

object Predef {
  /** Computes f once per argument. */
  def memoize[A, B](f: A => B): A => B = {
    val cache = scala.collection.mutable.HashMap.empty[A, B]
    a => cache.getOrElseUpdate(a, f(a))
  }

  /** Computes f once per argument; the arguments are held weakly. */
  def memoizeWeakKey[A <: AnyRef, B](f: A => B): A => B = {
    val cache = new java.util.WeakHashMap[A, B]()
    a => if (a == null) f(a) else if (cache.containsKey(a)) cache.get(a) else { val b = f(a); cache.put(a, b); b }
  }

  implicit class ExtendedList[A](private val l: List[A]) {
    def -(a: A): List[A] = l.filterNot(_ == a)
  }

  implicit class AsInstanceOfOption(private val x: Any) {
    def asInstanceOfOption[T](implicit c: scala.reflect.ClassTag[T]): Option[T] = c.unapply(x)
  }
}
