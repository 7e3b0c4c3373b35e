package com.dalnodor.internal.server

import com.dalnodor.internal.config.Config
import org.slf4j.LoggerFactory

/**
 * With `jpro.restart`: watches the JavaFX thread and, when it stops answering for
 * `jpro.detectFreezeAfter` seconds, runs `jpro.freezeCommand` (if set) and ends the JVM, so that
 * whatever supervises the server starts it again.
 */
class Restarter extends Thread("restarter") {
  private val logger = LoggerFactory.getLogger(getClass)
  setDaemon(true)

  @volatile private var lastAnswer = System.currentTimeMillis()

  override def run(): Unit = {
    val limit = Config.JPRO.detectFreezeAfter * 1000L
    while (true) {
      javafx.application.Platform.runLater(() => lastAnswer = System.currentTimeMillis())
      Thread.sleep(1000)
      if (System.currentTimeMillis() - lastAnswer > limit) {
        logger.error(s"The JavaFX thread didn't answer for ${Config.JPRO.detectFreezeAfter} seconds, restarting.")
        if (Config.JPRO.freezeCommand.nonEmpty) new ProcessBuilder("sh", "-c", Config.JPRO.freezeCommand).inheritIO().start().waitFor()
        JProInitializer.systemShuttingDown = true
        System.exit(1)
      }
    }
  }
}
