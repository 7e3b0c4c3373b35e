/*
 * Stand-in for the chart axis library the project imports (not served): an axis of dates for
 * JavaFX XY charts, ranging from the earliest to the latest date shown.
 */
package extfx.scene.chart

import java.text.SimpleDateFormat
import java.util.Date

import javafx.scene.chart.Axis

import scala.jdk.CollectionConverters._

/**
 * Maps dates linearly between the earliest and latest time in the data, flipped on a vertical
 * axis; ticks are evenly spaced, about one per 100 pixels, and labels show the day only when the
 * span exceeds a day.
 */
class DateAxis extends Axis[Date] {
  private var lower = 0L
  private var upper = 1L

  private def range: Double = math.max(1L, upper - lower).toDouble

  override protected def autoRange(length: Double): AnyRef = {
    (lower, upper)
  }
  override def invalidateRange(data: java.util.List[Date]): Unit = {
    super.invalidateRange(data)
    if (!data.isEmpty) {
      val times = data.asScala.map(_.getTime)
      lower = times.min
      upper = math.max(times.max, lower + 1)
    }
  }
  override protected def setRange(range: AnyRef, animate: Boolean): Unit = range match {
    case (l: Long, u: Long) => lower = l; upper = u
    case _ =>
  }
  override protected def getRange: AnyRef = (lower, upper)

  override def getZeroPosition: Double = 0
  override def getDisplayPosition(value: Date): Double = {
    val length = if (getSide.isHorizontal) getWidth else getHeight
    val pos = (value.getTime - lower) / range * length
    if (getSide.isHorizontal) pos else length - pos
  }
  override def getValueForDisplay(displayPosition: Double): Date = {
    val length = if (getSide.isHorizontal) getWidth else getHeight
    val p = if (getSide.isHorizontal) displayPosition else length - displayPosition
    new Date(lower + (p / length * range).toLong)
  }
  override def isValueOnAxis(value: Date): Boolean = value.getTime >= lower && value.getTime <= upper
  override def toNumericValue(value: Date): Double = value.getTime.toDouble
  override def toRealValue(value: Double): Date = new Date(value.toLong)

  override protected def calculateTickValues(length: Double, range: AnyRef): java.util.List[Date] = {
    val (l, u) = range match { case (l: Long, u: Long) => (l, u); case _ => (lower, upper) }
    val count = math.max(2, (length / 100).toInt)
    (0 to count).map(i => new Date(l + (u - l) * i / count)).asJava
  }

  private def format: SimpleDateFormat =
    new SimpleDateFormat(if (upper - lower > 24L * 3600 * 1000) "dd.MM HH:mm" else "HH:mm:ss")
  override protected def getTickMarkLabel(value: Date): String = format.format(value)
}
