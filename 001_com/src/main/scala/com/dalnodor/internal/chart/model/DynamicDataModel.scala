/*
 * Declares the chart data contract. A DataSet is a time-sorted series of Double values, and
 * DataType groups these by frequency, then by variable name. Each DataModel builds a
 * ChartJSONImExporter over itself, and subclasses supply storage, startup and series creation.
 */
package com.dalnodor.internal.chart.model

import scala.collection.immutable.SortedMap

import com.dalnodor.internal.chart.ChartSeries

import simplefx.all.Time
import simplefx.core.B
import simplefx.core.Bindable

object DataModel {
  type DataSet =  SortedMap[Time, Double]

  // first level: frequency, second level: variable name, third level data
  type DataType = Map[DataModelFrequency, B[Map[String, DataSet]]]
}

abstract class DataModel(frequencies: List[DataModelFrequency]) {
  
  import DataModel._
  
  val imExporter = new ChartJSONImExporter(this)
  
  def dataBindable: Bindable[DataType]
  def data: DataType
  def data_=(v: DataType): Unit
  def start: Unit
  def addChartSeries(valueFunc: () => Double, name: String, identifier: String, tooltip: String): ChartSeries
}
