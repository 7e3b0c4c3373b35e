/*
 * Stand-in for the reactive UI library's time type (its maker's, not served). Written from this
 * project's callers alone.
 */
package simplefx.cores.statics

object TimeImport {
  /** A point in time or a duration, in nanoseconds; points count from the epoch. */
  final class Time(val nanos: Long) extends AnyVal with Ordered[Time] {
    def +(t: Time): Time = new Time(nanos + t.nanos)
    def -(t: Time): Time = new Time(nanos - t.nanos)
    def unary_- : Time = new Time(-nanos)
    def *(d: Double): Time = new Time((nanos * d).round)
    def /(d: Double): Time = new Time((nanos / d).round)
    /** The ratio of the two times. */
    def /(t: Time): Double = nanos.toDouble / t.nanos
    /** How many times t fits in, rounded down. */
    def div(t: Time): Long = nanos / t.nanos
    def max(t: Time): Time = if (t.nanos > nanos) t else this
    def min(t: Time): Time = if (t.nanos < nanos) t else this
    def compare(t: Time): Int = java.lang.Long.compare(nanos, t.nanos)
    override def toString: String = s"${nanos / 1e9}s"
  }

  val nanosecond = new Time(1L)
  val millisecond = new Time(1000000L)
  val second = new Time(1000000000L)
  val minute = new Time(60L * 1000000000L)
  val hour = new Time(3600L * 1000000000L)

  implicit class TimeDouble(private val x: Double) extends AnyVal {
    def s: Time = second * x
    def m: Time = minute * x
    def *(t: Time): Time = t * x
  }
  implicit class TimeInt(private val x: Int) extends AnyVal {
    def s: Time = second * x
    def m: Time = minute * x
    def *(t: Time): Time = t * x
  }
  implicit class TimeLong(private val x: Long) extends AnyVal {
    def s: Time = second * x.toDouble
    def m: Time = minute * x.toDouble
    def *(t: Time): Time = new Time(t.nanos * x)
  }
}
