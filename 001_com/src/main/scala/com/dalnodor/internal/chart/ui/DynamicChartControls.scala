/*
 * Builds a horizontal control bar for a DynamicLineChart with a frequency drop-down and a pause
 * toggle. Its side padding is bound to the left and right expressions, so it follows their
 * changes.
 */
package com.dalnodor.internal.chart.ui

import com.dalnodor.internal.chart.DynamicLineChart
import com.dalnodor.internal.chart.model.DataModelFrequency
import com.dalnodor.internal.chart.model.MonitoredData

import javafx.geometry.Insets
import javafx.scene.control.ComboBox
import javafx.scene.control.Button
import javafx.scene.layout.HBox
import simplefx.core._
import simplefx.all._
import simplefx.experimental._
import org.slf4j.LoggerFactory

class DynamicChartControls(chart: DynamicLineChart, left: => Double, right: => Double) extends HBox {

  lazy val logger = LoggerFactory.getLogger(this.getClass().getName());

  this.paddingBindable <-- new Insets(0, left, 0, right)

  @Bind lazy val frequencyChooser = :=(new ComboBox[DataModelFrequency] {        
    this.itemsBindable <-- MonitoredData.dataModel.frequencies
    // The drop-down opens on the chart's current frequency.
    this.value = chart.frequency
    this.valueBindable --> {
      // Picking a frequency also unfreezes the chart before switching it.
      chart.freeze = false
      chart.frequency = this.value;
    }
    getStyleClass().add("chart_dropdown");    
  })

  @Bind lazy val freezeButton = :=(new Button("Pause") {       
    this.onClick --> {
      // Each click flips the chart's freeze flag and logs the new value.
      chart.freeze = !chart.freeze
      logger.info(chart.freeze.toString())
    }
    getStyleClass().add("chart_button");    
  })

  this.childrenBindable <-- List(frequencyChooser, freezeButton)
}
