package com.dalnodor.internal.chart

import java.util.Date

import com.dalnodor.internal.chart.model.DataModelFrequency
import com.dalnodor.internal.chart.ui.{DynamicChartControls, DynamicChartLegend}
import extfx.scene.chart.DateAxis
import javafx.scene.chart.{AreaChart, LineChart, NumberAxis, StackedAreaChart, XYChart}
import javafx.scene.control.{Label, Tooltip}
import javafx.scene.layout.{BorderPane, VBox}
import javafx.scene.paint.Color
import simplefx.all._
import simplefx.core._

/**
 * A chart of the given series over time, at the chosen frequency: a line chart, or an area chart
 * (stacked or not). It follows the data while not frozen.
 */
class DynamicLineChart(name: String, subTitle: String, tooltip: String, stacked: Boolean, data: => List[ChartSeries],
                       initialFrequency: DataModelFrequency, isLine: Boolean) extends BorderPane {

  @Bind var frequency: DataModelFrequency = initialFrequency
  @Bind var freeze: Boolean = false

  val colors: List[Color] = List("#f3622d", "#fba71b", "#57b757", "#41a9c9", "#4258c9", "#9a42c8", "#c84164", "#888888").map(Color.web)

  val chart: XYChart[Date, Number] = {
    val xAxis = new DateAxis()
    val yAxis = new NumberAxis()
    if (isLine) new LineChart[Date, Number](xAxis, yAxis) { setCreateSymbols(false) }
    else if (stacked) new StackedAreaChart[Date, Number](xAxis, yAxis) { setCreateSymbols(false) }
    else new AreaChart[Date, Number](xAxis, yAxis) { setCreateSymbols(false) }
  }
  chart.setAnimated(false)
  chart.setLegendVisible(false)

  /** The chart's series, rebuilt from the data of the current frequency unless frozen; a series
   *  without samples yet is left out (a stacked area chart fails on an empty series). */
  private def chartData: List[XYChart.Series[Date, Number]] = data.map { s =>
    val series = new XYChart.Series[Date, Number]()
    series.setName(s.name)
    s.getData(frequency).foreach { case (time, value) =>
      series.getData.add(new XYChart.Data[Date, Number](new Date(time.div(millisecond)), value: java.lang.Double))
    }
    series
  }.filter(!_.getData.isEmpty)
  when(!freeze) ==> {
    chart.dataBindable <-- chartData
  }

  val title = new Label(name)
  title.getStyleClass.add("chart-title")
  if (tooltip.nonEmpty) Tooltip.install(title, new Tooltip(tooltip))
  val subTitleLabel = new Label(subTitle)
  subTitleLabel.getStyleClass.add("chart-subtitle")

  setTop(new VBox(title, subTitleLabel))
  setCenter(chart)
  setRight(new DynamicChartLegend(data, colors))
  setBottom(new DynamicChartControls(this, 0, 0))
  getStyleClass.add("dynamic-chart")
}
