/*
 * Renders a log event and its key-value pairs as one line, either JSON-shaped or bracketed text,
 * depending on a config flag.
 */
package com.dalnodor.internal.logger

import com.dalnodor.internal.config.Config

case class StructuredLogMessage(source: String = "JPro", event: String, content: List[(String, String)]) {

  /**
   * For example, ("a","1") renders as {... "content": {"a": "1"}} in JSON mode, else [JPro] -> e:
   * {a: 1}.
   */
  override def toString: String =
    // The flag is read on every toString call, so the format follows the config at render time,
    // not at construction.
    if (Config.JPRO.logToJsonFormat == true) {
      val contentString = content.map(pair => s""""${pair._1}": "${pair._2}"""").mkString(", ")

      s"""{"source": "$source", "event": "$event", "content": {$contentString}}"""
    } else {
      val contentString = content.map(pair => s"""${pair._1}: ${pair._2}""").mkString(", ")

      s"""[$source] -> $event: {$contentString}"""
    }
}

object StructuredLogMessage {
  /**
   * Two-argument shortcut that keeps the default source.
   */
  def apply(message: String, fields: List[(String, String)]): StructuredLogMessage = StructuredLogMessage(event = message, content = fields)
}
