/*
 * Tests the chart model and factories, on the FX thread after MonocleInitializer sets up the
 * toolkit. SampledDataModel keeps sampled values per series and frequency.
 * StackedChartSeriesWrapper turns the groups of an observable list into series of that model.
 * ChartFactory builds pie, XY and dynamic area charts. The last two tests start MonitoredData and
 * StatViewer and check what they record and show.
 */
package com.dalnodor.internal.chart

import com.dalnodor.internal.admin.StatViewer
import com.dalnodor.internal.chart.model.{DataModelFrequency, SampledDataModel}
import com.dalnodor.internal.server.MonocleInitializer
import de.lanrodex.util.stat.ChartFactory
import javafx.scene.chart.{AreaChart, LineChart, PieChart, StackedBarChart}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import simplefx.core._

import scala.jdk.CollectionConverters._

object ChartTest {
  @BeforeAll def start(): Unit = MonocleInitializer.initialize()
}

class ChartTest {
  /**
   * freq keeps three points, as samplesSeries shows.
   */
  private val freq = DataModelFrequency("test", 1.s, 3)

  /** Sampling keeps the newest points per series, and the data follow what was sampled. */
  @Test def samplesSeries(): Unit = {
    val model = new SampledDataModel(List(freq))
    var value = 1.0
    val series = inFX(model.addChartSeries(() => value, "cpu", "a1", "tip"))
    // value is read on each sample, so the samples are 1, 2, 3 and 4; only the newest three, 2, 3
    // and 4, are kept.
    for (i <- 1 to 4) { inFX(model.sample(freq)); value += 1; Thread.sleep(2) }
    assertEquals(List(2.0, 3.0, 4.0), inFX(series.getData(freq).values.toList))
  }

  /** A group is charted once when it appears, and reads 0 once it is gone. */
  @Test def stackedSeriesKeepGroups(): Unit = inFX {
    val model = new SampledDataModel(List(freq))
    // Grouping by identity gives the groups x and y, each charted once, although x appears twice.
    val items = `:=`(List("x", "x", "y"))
    val wrapper = new StackedChartSeriesWrapper[String]("tip", "id", items.get(), identity, _.size.toDouble, model)
    assertEquals(List("x", "y"), wrapper.series.map(_.name).sorted)
    // Dropping y keeps its series, so the count stays 2; its next sample reads 0.
    items := List("x")
    assertEquals(2, wrapper.series.size)
    model.sample(freq)
    val y = wrapper.series.find(_.name == "y").get
    assertEquals(0.0, y.getData(freq).values.last)
  }

  /** A series without samples yet (an app that just appeared) leaves the stacked chart drawable. */
  @Test def stackedChartTakesASeriesWithoutSamples(): Unit = inFX {
    val model = new SampledDataModel(List(freq))
    val sampled = model.addChartSeries(() => 1.0, "a", "id", "tip")
    model.sample(freq)
    val fresh = model.addChartSeries(() => 2.0, "b", "id", "tip")
    // fresh comes first and has no samples yet. After layout, only the sampled series a is in the
    // chart's data.
    val chart = ChartFactory.createDynamicAreaChart("t", stacked = true, List(fresh, sampled), freq)
    new javafx.scene.Scene(chart, 400, 300)
    chart.applyCss()
    chart.layout()
    assertEquals(List("a"), chart.chart.getData.asScala.map(_.getName).toList)
  }

  @Test def factoriesBuildTheChartsAsked(): Unit = inFX {
    val pie = ChartFactory.createPieChart(List("a" -> 1.0, "b" -> 2.0), "pie")
    assertEquals(List("a", "b"), pie.getData.asScala.map(_.getName).toList)
    val line = ChartFactory.createXYChart(List((List("x" -> 1.0), "s")), "x", "y", "t", () => 100, ChartFactory.LineChartType)
    assertTrue(line.isInstanceOf[LineChart[_, _]])
    // The height supplier, 100 here, becomes the chart's minimum height.
    assertEquals(100.0, line.getMinHeight)
    assertEquals(1, line.getData.get(0).getData.size)
    assertTrue(ChartFactory.createXYChart(Nil, "x", "y", "t", () => 0, ChartFactory.StackedBarChartType).isInstanceOf[StackedBarChart[_, _]])
    val dated = ChartFactory.createXYChartDate(Nil, "x", "y", "t", () => 0, ChartFactory.AreaChartType)
    assertTrue(dated.isInstanceOf[AreaChart[_, _]])
  }

  @Test def monitoredDataRecordsTheServersFigures(): Unit = {
    import com.dalnodor.internal.chart.model.MonitoredData
    inFX(MonitoredData.start(true))
    val second = MonitoredData.dataModel.frequencies.head
    val deadline = System.currentTimeMillis() + 10000
    def recorded = inFX((MonitoredData.ramCpuSeries() ++ MonitoredData.memorySeries() ++ MonitoredData.appsInfoSeries())
      .forall(_.getData(second).nonEmpty))
    // Polls every 100 ms, for up to 10 s, until every series of the three groups has data at the
    // first frequency.
    while (!recorded) { assertTrue(System.currentTimeMillis() < deadline); Thread.sleep(100) }
    assertTrue(inFX(MonitoredData.memorySeries().head.getData(second).values.head) > 0)
  }

  @Test def statViewerBuildsItsCharts(): Unit = inFX {
    val app = StatViewer.createApp
    val charts = app.gridPane.getChildren.asScala.collect { case c: DynamicLineChart => c }
    // StatViewer's grid holds seven DynamicLineChart children.
    assertEquals(7, charts.size)
  }
}
