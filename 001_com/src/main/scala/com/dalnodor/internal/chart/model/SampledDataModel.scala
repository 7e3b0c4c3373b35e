/*
 * Keeps, for each frequency, a bindable map from series key to time-ordered samples.
 * addChartSeries stores a value function and returns a ChartSeries that reads this map; start
 * launches one timer per frequency. Each tick calls sample, which appends a fresh value from every
 * function and trims the result to that frequency's point count.
 */
package com.dalnodor.internal.chart.model

import com.dalnodor.internal.chart.ChartSeries
import com.dalnodor.internal.chart.model.DataModel.{DataSet, DataType}
import simplefx.core._

import scala.collection.immutable.SortedMap

/**
 * Samples every added series at each of its frequencies once started, keeping the last `points`
 * samples per frequency.
 */
class SampledDataModel(val frequencies: List[DataModelFrequency]) extends DataModel(frequencies) {
  /**
   * SortedMap needs an Ordering on Time; ordering by nanos puts the oldest sample first, so
   * takeRight keeps the newest.
   */
  implicit private val timeOrdering: Ordering[Time] = Ordering.by((t: Time) => t.nanos)

  @Bind var data: DataType = frequencies.map(f => f -> (`:=`(Map.empty[String, DataSet]): B[Map[String, DataSet]])).toMap

  private var valueFuncs = Map.empty[String, () => Double]
  private var started = false

  def addChartSeries(valueFunc: () => Double, name: String, identifier: String, tooltip: String): ChartSeries = {
    // The key is name + "_" + identifier, so adding the same pair again replaces the earlier
    // function.
    valueFuncs += (name + "_" + identifier) -> valueFunc
    new ChartSeries(name, tooltip, identifier, (freq, key) => data(freq).get().getOrElse(key, SortedMap.empty[Time, Double]))
  }

  /** Takes one sample of every series for freq. */
  def sample(freq: DataModelFrequency): Unit = {
    val now = systemTime()
    val b = data(freq)
    b := valueFuncs.map { case (key, f) =>
      // A key with no samples yet starts from an empty map.
      val old = b.getSilent().getOrElse(key, SortedMap.empty[Time, Double])
      // With points at 120, the 121st sample pushes out the oldest one.
      key -> (old + (now -> f())).takeRight(freq.points)
    }
  }

  def start: Unit = if (!started) {
    started = true
    withDetectDisposer(DefaultDetectDisposer) {
      frequencies.foreach(f => every(f.interval) --> sample(f))
    }
  }
}
