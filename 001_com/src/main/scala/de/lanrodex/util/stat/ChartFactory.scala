package de.lanrodex.util.stat

import com.dalnodor.internal.chart.ChartSeries
import com.dalnodor.internal.chart.DynamicLineChart
import com.dalnodor.internal.chart.model.DataModelFrequency
import extfx.scene.chart.DateAxis
import javafx.scene
import javafx.scene.chart._
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import org.slf4j.LoggerFactory
import simplefx.all._
import simplefx.core._
import java.util.Date

/**
 * The ChartFactory contains of useful javafx chart factory methods
 */
object ChartFactory {

	lazy val logger = LoggerFactory.getLogger(getClass.getName)

	val LineChartType = 1
	val StackedBarChartType = 2
	val BarChartType = 3
	val AreaChartType = 4
	val StackedAreaChartType = 5

	/**
	 * Creates a [[javafx.scene.chart.PieChart]]
	 * @param data = every tuple contains the group name and its value
	 * @param title The title of the chart
	 * @return The PieChart
	 */
	def createPieChart(data: List[(String, Double)], title: String) = new scene.chart.PieChart {
		this.data = data.map(v ⇒ new PieChart.Data(v._1, v._2))
		setTitle(title)
	}

	/**
	 *
	 * @param data       = List[Series of data:[Data in thSeries:[(Name of data, value of data)], Name of series]]
	 * @param xLabel     The label of the x axis
	 * @param yLabel     The label of the y axis
	 * @param title      The chart title
	 * @param minHeight  The minimal height of the chart
	 * @param chartType  The chartType can be:
	 * [[de.lanrodex.util.stat.ChartFactory.LineChartType]],
	 * [[de.lanrodex.util.stat.ChartFactory.AreaChartType]],
	 * [[de.lanrodex.util.stat.ChartFactory.BarChartType]],
	 * [[de.lanrodex.util.stat.ChartFactory.StackedBarChartType]],
	 * [[de.lanrodex.util.stat.ChartFactory.StackedAreaChartType]]
	 * @return The chart of the given type
	 */
	def createXYChart(data: List[(List[(String, Double)], String)], xLabel: String, yLabel: String, title: String, minHeight: () ⇒ Double,
		chartType: Int): XYChart[String, Number] = {
		val xAxis = new CategoryAxis()
		xAxis.setLabel(xLabel)
		val yAxis = new NumberAxis()
		yAxis.setLabel(yLabel)

		// There is no default case, so a chartType other than the five constants above throws a
		// MatchError.
		val lineChart = chartType match {
			case LineChartType       ⇒ new LineChart[String, Number](xAxis, yAxis)
			case StackedBarChartType ⇒ new StackedBarChart[String, Number](xAxis, yAxis)
			case BarChartType        ⇒ new BarChart[String, Number](xAxis, yAxis)
			case AreaChartType       ⇒ new AreaChart[String, Number](xAxis, yAxis)
			case StackedAreaChartType ⇒ new StackedAreaChart[String, Number](xAxis, yAxis)
		}
		lineChart.data = for ((series, name) ← data) yield {
			val chartSeries = new XYChart.Series[String, Number]()
			chartSeries.name = name
			chartSeries.data = series.map { v ⇒
				// every data point gets a node that shows its value on hover
				val d = new XYChart.Data[String, Number](v._1, v._2: java.lang.Double)
				d.setNode(new HoveredThresholdNode(v._2))
				d
			}
			chartSeries
		}
		lineChart.minHeightProp <-- minHeight
		lineChart.setTitle(title)
		lineChart.setLegendSide(Side.RIGHT)
		lineChart
	}

	def createXYChartDate(chartData: ⇒ List[XYChart.Series[Date, Number]], xLabel: String, yLabel: String, title: String,
		minHeight: () ⇒ Double, chartType: Int): XYChart[Date, Number] = {
		val xAxis = new DateAxis()
		xAxis.setLabel(xLabel)
		val yAxis = new NumberAxis()
		yAxis.setLabel(yLabel)

		val lineChart: XYChart[Date, Number] = chartType match {
			case LineChartType ⇒ new LineChart[Date, Number](xAxis, yAxis)
			case StackedBarChartType ⇒ new StackedBarChart[Date, Number](xAxis, yAxis)
			case BarChartType ⇒ new BarChart[Date, Number](xAxis, yAxis)
			case AreaChartType ⇒ new AreaChart[Date, Number](xAxis, yAxis)
			case StackedAreaChartType ⇒ new StackedAreaChart[Date, Number](xAxis, yAxis)
		}
		// chartData is a by-name parameter, so each evaluation of the binding reads it afresh.
		lineChart.dataBindable <-- chartData
		lineChart.minHeightProp <-- minHeight
		lineChart.setTitle(title)
		lineChart.setLegendSide(Side.RIGHT)
		lineChart
	}

	/**
	 * The last argument is false here and true for the line chart; the line chart always passes
	 * false for stacked.
	 */
	def createDynamicAreaChart(name: String, stacked: Boolean, data: ⇒ List[ChartSeries], frequency: DataModelFrequency,
		subTitle: String = "", tooltip: String = "") = new DynamicLineChart(name, subTitle, tooltip, stacked, data, frequency, false)

	def createDynamicLineChart(name: String, data: ⇒ List[ChartSeries], frequency: DataModelFrequency,
		subTitle: String = "", tooltip: String = "") = new DynamicLineChart(name, subTitle, tooltip, false, data, frequency, true)
}

/**
 * Shows a dot with value at the given position
 */
class HoveredThresholdNode(value: Double) extends StackPane {
	setPrefSize(8.0, 8.0)
	/**
	 * Rounds half up to two decimals before converting back to Double, so 3.14159 shows as "3.14"
	 * and 1.5 as "1.5", without trailing zeros.
	 */
	@Bind lazy val label: Label = new Label(BigDecimal(value)
		.setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble.toString) {
		this.styleClass :::= List("default-color0", "chart-line-symbol", "chart-series-line")
		this.style = "-fx-font-size: 20; -fx-font-weight: bold"
		this.textFill = Color.DARKGRAY
		// The minimum size equals the preferred size, so layout cannot shrink the label below its
		// text.
		setMinSize(scene.layout.Region.USE_PREF_SIZE, scene.layout.Region.USE_PREF_SIZE)
	}
	// The label is a child only while the node is hovered; otherwise the pane is empty and takes
	// just its 8x8 preferred size.
	this.childrenBindable <-- (() ⇒ if (this.hover) List[scene.Node](label) else List[scene.Node]())
	// Raising the hovered node keeps its label from being drawn under neighbouring data points.
	when(this.hover) --> (toFront())
}
