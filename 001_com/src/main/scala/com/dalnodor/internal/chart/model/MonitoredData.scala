/*
 * Turns the server's statistics into chart series, all fed by one shared SampledDataModel that
 * samples at 1 s, 10 s and 1 min and keeps 120 points for each. Each series wraps a by-name value
 * that is re-read at every sample. The lazy vals register their series only when first read, so a
 * group nobody forces is never sampled. start runs at most once, and only with track true: it
 * starts a 1 s timer that turns the instances' cumulative sent plus received totals into
 * per-second rates, forces the three stacked wrappers, and then starts the model.
 */
package com.dalnodor.internal.chart.model

import com.dalnodor.internal.chart.{ChartSeries, StackedChartSeriesWrapper}
import com.dalnodor.internal.communicator.InstanceImpl
import com.dalnodor.internal.stats.ServerInfo
import com.dalnodor.meta.gc.GCInfo
import simplefx.core._

/** The server's statistics as chart series, sampled while started. */
object MonitoredData {
  val dataModel = new SampledDataModel(List(
    DataModelFrequency("1 second", 1.s, 120),
    DataModelFrequency("10 seconds", 10.s, 120),
    DataModelFrequency("1 minute", 1.m, 120)))

  /**
   * Registers f under the name and the fixed identifier "monitor". f is evaluated again at each
   * sample, so it has to read live values rather than capture a snapshot.
   */
  private def series(name: String, tooltip: String)(f: => Double): ChartSeries =
    dataModel.addChartSeries(() => f, name, "monitor", tooltip)

  /**
   * The list is built once inside the lazy val, so calling the returned function again never
   * registers the series again. Negative loads are clamped to 0 before scaling to percent, so 0.37
   * becomes 37.
   */
  lazy val ramCpuSeries: () => List[ChartSeries] = {
    val s = List(
      series("System CPU", "CPU load of the whole machine")(100 * math.max(0, ServerInfo.cpuSystemLoad)),
      series("JVM CPU", "CPU load of the server's JVM")(100 * math.max(0, ServerInfo.jvmSystemLoad)),
      series("JavaFX CPU", "share of a core the JavaFX thread used")(100 * ServerInfo.javaFXCpuUsage),
      series("RAM", "heap in use, of the maximum heap")(ServerInfo.usedHeapMemoryPercent))
    () => s
  }

  /**
   * The memory figures are divided by 1024, so a heap use of 524288 plots as 512.0.
   */
  lazy val memorySeries: () => List[ChartSeries] = {
    val s = List(
      series("Heap", "heap in use")(ServerInfo.usedHeapMemory / 1024.0),
      series("Non-heap", "non-heap memory in use")(ServerInfo.usedNonHeapMemory / 1024.0),
      series("Max heap", "the maximum heap")(GCInfo.maxMemory / 1024.0))
    () => s
  }

  lazy val appsInfoSeries: () => List[ChartSeries] = {
    val s = List(
      series("Instances", "running instances")(ServerInfo.activeInstancesCount),
      series("Views", "connected views")(ServerInfo.activeViewsCount),
      series("Windows", "showing windows")(ServerInfo.activeWindowsCount))
    () => s
  }

  lazy val frameJitterLatencySeries: () => List[ChartSeries] = {
    // views is a def, so every sample re-reads the current instances and their views; averageMs
    // converts each view's Time to milliseconds before averaging.
    def views = ServerInfo.instances.flatMap(_.views)
    def averageMs(f: com.dalnodor.internal.stats.ViewInfo => Time): Double =
      average(views.map(v => f(v) / millisecond))
    val s = List(
      series("Framerate", "frames per second of the JavaFX thread")(ServerInfo.framerate),
      series("Jitter", "average jitter of the views in ms")(averageMs(_.averageJitter)),
      series("Latency", "average latency of the views in ms")(averageMs(_.averageLatency)))
    () => s
  }

  /** kB per second each instance sent and received over the last second. */
  @Bind var dataRates: Map[String, Double] = Map.empty[String, Double]
  /**
   * Each instance id's cumulative sent plus received total from the previous tick of the timer in
   * start.
   */
  private var lastTotals = Map.empty[String, Int]

  private def instances: List[InstanceImpl] = ServerInfo.instances

  /**
   * The instances are keyed by application name, and each group's value is the sum of its
   * instances' current rates; an instance without a rate yet counts as 0.
   */
  lazy val dataUsageSeries = new StackedChartSeriesWrapper[InstanceImpl]("kB/s of an application's instances", "data",
    instances, _.applicationName, is => is.map(i => dataRates.getOrElse(i.instanceID, 0.0)).sum, dataModel)
  lazy val instanceSeries = new StackedChartSeriesWrapper[InstanceImpl]("instances of an application", "instances",
    instances, _.applicationName, _.size.toDouble, dataModel)
  /**
   * Keyed by the trimmed text of the instance state, with the instance count per state as the
   * value.
   */
  lazy val instanceUserActiveSeries = new StackedChartSeriesWrapper[InstanceImpl]("instances by state", "states",
    instances, _.instanceState.toString.trim, _.size.toDouble, dataModel)

  /**
   * Keeps the timer and the model from being started twice.
   */
  private var started = false
  /** Starts sampling; with track false it does nothing. */
  def start(track: Boolean): Unit = if (track && !started) {
    started = true
    withDetectDisposer(DefaultDetectDisposer) {
      every(1.s) --> {
        // The totals are cumulative, so a rate is this tick's total minus the last tick's.
        val totals = instances.map(i => i.instanceID -> (i.dataSent + i.dataReceived)).toMap
        // An id seen for the first time falls back to its own total and yields 0. Example: 5120
        // then 7168 gives (7168 - 5120) / 1024 = 2.0.
        dataRates = totals.map { case (id, t) => id -> (t - lastTotals.getOrElse(id, t)) / 1024.0 }
        // The map is replaced rather than merged, so ids of instances that are gone drop out.
        lastTotals = totals
      }
    }
    // Reading series forces each lazy wrapper, so it exists before dataModel.start begins
    // sampling.
    dataUsageSeries.series
    instanceSeries.series
    instanceUserActiveSeries.series
    dataModel.start
  }
}
