package com.dalnodor.internal.chart.model

/** Writes a data model's samples as JSON and reads them back. */
class ChartJSONImExporter(dataModel: DataModel)
