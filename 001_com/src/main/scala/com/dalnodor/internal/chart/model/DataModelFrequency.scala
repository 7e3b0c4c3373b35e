package com.dalnodor.internal.chart.model

import simplefx.core._

/** How often a data model samples its series, and how many samples it keeps. */
case class DataModelFrequency(name: String, interval: Time, points: Int) {
  override def toString: String = name
}
