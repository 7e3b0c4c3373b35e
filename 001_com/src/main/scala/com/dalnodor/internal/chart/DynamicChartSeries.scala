/*
 * Turns a changing list of items into chart series, one per group: ChartSeries reads its points
 * from a data function under a combined key, and StackedChartSeriesWrapper binds each group's
 * value and registers each new group with the data model once.
 */
package com.dalnodor.internal.chart

import com.dalnodor.internal.chart.model.{DataModel, DataModelFrequency}
import simplefx.all._
import simplefx.core.Time
import simplefx.util.Predef.memoize

import scala.collection.immutable.SortedMap

class ChartSeries(val name: String,
                  val tooltip: String,
                  val identifier: String,
                  dataFunction: (DataModelFrequency, String) => SortedMap[Time, Double]) {
  def getData(freq: DataModelFrequency): SortedMap[Time, Double] = {
    // The key joins name and identifier with an underscore, so name cpu and identifier a1 ask for
    // cpu_a1.
    dataFunction(freq, name + "_" + identifier)
  }
}

class StackedChartSeriesWrapper[T](tooltip: String,
                                   identifier: String,
                                   data: => List[T],
                                   groupFunc: T => String,
                                   valueFunc: (List[T] => Double),
                                   dataModel: DataModel) {
  @Bind val mapped: Map[String, Double] = <--(data.groupBy(groupFunc).mapValues(valueFunc).toMap)

  // Current value of the group x, 0 when the group is absent
  def expr(x: String): () => Double = {
    @Bind val bind: Double = <--(mapped.getOrElse(x, 0.0))
    () => bind
  }

  @Bind var keys = :=[List[String]](Nil)

  // Creates the chart series of a group only once and remembers its key
  private val getChartMemoizeHelper: String => ChartSeries = memoize((x: String) => {
    val res = dataModel.addChartSeries(expr(x), x, identifier, tooltip)
    keys = x :: keys
    res
  })

  def getChart(x: String): ChartSeries = getChartMemoizeHelper(x)

  /**
   * The union with the remembered keys keeps the series of groups that have left the data, and
   * their values then read 0 through expr.
   */
  @Bind var series = <-- {
    (keys.union(mapped.keys.toList)).distinct.map(getChart)
  }
}
