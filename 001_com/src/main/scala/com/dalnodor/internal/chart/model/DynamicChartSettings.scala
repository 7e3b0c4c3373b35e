/*
 * Declares a chart settings class that is constructed from a DataModel.
 */
package com.dalnodor.internal.chart.model

/**
 * Without val, dataModel is a constructor parameter and not a public field.
 */
class DynamicChartSettings(dataModel: DataModel) {
  
}
