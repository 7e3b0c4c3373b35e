/*
 * Lays out a two-column legend, with a colored square and a wrapped name for each series. Both
 * cells share one tooltip, and the rows are rebuilt whenever the bound series list changes.
 */
package com.dalnodor.internal.chart.ui

import com.dalnodor.internal.chart.ChartSeries
import javafx.geometry.Insets
import javafx.scene.paint.Color
import javafx.scene.control.Tooltip
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import simplefx.core._
import simplefx.all._

class DynamicChartLegend(data: => List[ChartSeries], colors: => List[Color]) extends GridPane with DynamicChartUI {
  setPadding(new Insets(10))

  setAlignment(Pos.CENTER)

  setMinWidth(120)
  setMaxWidth(120)
  this.hgap = 3
  this.vgap = 7

  @Bind lazy val datab = <--(data)
  databBindable ==> {
    if (!data.isEmpty) {

      // Row i pairs data(i) with colors(i), so colors must hold at least as many entries as data.
      for (i <- 0 until data.size) {

        val t = new DynamicChartToolTip(data(i).tooltip)
        val colorIcon = createColorIcon(colors(i))
        val text = createText(data(i).name)

        Tooltip.install(colorIcon, t)
        Tooltip.install(text, t)
        add(colorIcon, 0, i)
        add(text, 1, i)
      }
    }

    // Clears the grid when this reaction is disposed, so a rebuild does not stack new rows on top
    // of old ones.
    onDispose {
      getChildren().clear()
    }
  }

  getColumnConstraints().addAll(
    new ColumnConstraints() { this.percentWidth = 10 }, 
    new ColumnConstraints() { this.percentWidth = 90 })

}

class DynamicChartToolTip(text: String) extends Tooltip(text) {
  getStyleClass().add("chart-tooltip")
}
