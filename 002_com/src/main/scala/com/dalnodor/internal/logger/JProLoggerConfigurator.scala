/*
 * Hooks the JPro server into Play's logger configuration so it starts when Play boots the
 * application. Configure sets Play's application mode and calls JProStarter.startFromPlay. The
 * shorter configure overload passes empty configuration and properties to it. Shutdown runs
 * JProInitializer.onShutdown, then clears the mode.
 */
package com.dalnodor.internal.logger

import java.io.File
import java.net.URL

import com.dalnodor.internal.server.{JProInitializer, JProStarter}
import org.slf4j.{ILoggerFactory, LoggerFactory}
import play.api._

class JProLoggerConfigurator extends LoggerConfigurator {
  def loggerFactory: ILoggerFactory = {
    LoggerFactory.getILoggerFactory
  }

  override def init(rootPath: File, mode: Mode): Unit = {
    ???
  }

  override def configure(env: Environment): Unit = {
    configure(env, Configuration.empty, Map.empty)
  }

  override def configure(env: Environment, configuration: Configuration, optionalProperties: Map[String, String]): Unit = {
    Logger.setApplicationMode(env.mode)
    // Does nothing if startFromBoot already ran, because that sets playStarted before it launches
    // Play.
    JProStarter.startFromPlay()
  }

  override def configure(properties: Map[String, String], config: Option[URL]): Unit = {
    ???
  }

  override def shutdown(): Unit = {
    JProInitializer.onShutdown()
    Logger.unsetApplicationMode()
  }
}
