/*
 * Supplies SLF4J with its logger factory, marker factory and MDC adapter. initialize builds all
 * three, choosing a JUL-backed factory or a named logback LoggerContext from configuration, and
 * the getters only hand back those fields, which stay null until initialize has run.
 */
package com.dalnodor.internal.logger

import com.dalnodor.internal.config.Config
import org.slf4j.helpers.{BasicMDCAdapter, BasicMarkerFactory}
import org.slf4j.spi.SLF4JServiceProvider
import org.slf4j.{ILoggerFactory, IMarkerFactory}
import ch.qos.logback.classic.LoggerContext
import org.slf4j.jul.JDK14LoggerFactory

class JProLoggerServiceProvider extends SLF4JServiceProvider {
  var REQUESTED_API_VERSION: String = "2.0.99"

  private var loggerFactory: ILoggerFactory = null
  private var markerFactory: IMarkerFactory = null
  private var mdcAdapter: org.slf4j.spi.MDCAdapter = null

  override def initialize(): Unit = {
    // The setting is read once, here, so changing it later has no effect on this provider.
    if (Config.JPRO.logToJUL) {
      loggerFactory = new JDK14LoggerFactory
    } else {
      val loggerContext = new LoggerContext()
      loggerContext.setName("default-jpro")
      loggerFactory = loggerContext
    }
    markerFactory = new BasicMarkerFactory()
    mdcAdapter = new BasicMDCAdapter()

  }
  override def getLoggerFactory(): ILoggerFactory = {
    loggerFactory
  }
  override def getMarkerFactory(): IMarkerFactory = {
    markerFactory
  }
  override def getMDCAdapter(): org.slf4j.spi.MDCAdapter = {
    mdcAdapter
  }
  /**
   * Returns the mutable field, so reassigning it changes the reported version.
   */
  override def getRequestedApiVersion(): String = {
    REQUESTED_API_VERSION
  }



}
