/*
 * The object's initializer writes a logback configuration to a temporary file, with one file
 * appender on a temporary log. It then sets properties for logging from that file, JSON log
 * messages, console capture and zero sessions. BeforeAll then configures the logger once. The
 * tests check a structured message written in the log, console output reaching it, and a refused
 * application request.
 */
package com.dalnodor.internal.logger

import java.io.File
import java.nio.file.Files

import com.dalnodor.internal.config.ApplicationStarter
import com.dalnodor.internal.server.LoggerInitializer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Runs in its own JVM (Surefire forks one per test class), with the settings set before Config
 * is first read: logging from a file, JSON log messages, console output logged, and no session allowed.
 */
object LoggingTest {
  val log: File = File.createTempFile("log", ".txt")
  val xml: File = File.createTempFile("logback", ".xml")
  Files.writeString(xml.toPath,
    s"""<configuration><appender name="F" class="ch.qos.logback.core.FileAppender"><file>${log.getPath}</file>
       |<encoder><pattern>%level %msg%n</pattern></encoder></appender><root level="INFO"><appender-ref ref="F"/></root></configuration>""".stripMargin)
  System.setProperty("jpro.logger.file", xml.getPath)
  System.setProperty("jpro.logToJsonFormat", "true")
  System.setProperty("jpro.maxSessions", "0")
  System.setProperty("jpro.logConsole", "true")

  @org.junit.jupiter.api.BeforeAll def settingsFirst(): Unit = LoggerInitializer.configure()
}

class LoggingTest {
  import LoggingTest._

  @Test def logsThroughTheConfiguredFile(): Unit = {
    assertTrue(LoggerInitializer.isExecuted())
    assertEquals(Some(xml.toPath.toUri.toString), LoggerInitializer.configLoggerUrl)
    // A StructuredLogMessage's toString gives the JSON text, which carries the source, the message
    // as event and the fields as content.
    org.slf4j.LoggerFactory.getLogger("test").info(StructuredLogMessage(message = "Ping", fields = List("a" -> "1")).toString)
    val logged = new String(Files.readAllBytes(log.toPath), "UTF-8")
    assertTrue(logged.contains("""INFO {"source": "JPro", "event": "Ping", "content": {"a": "1"}}"""), logged)
  }

  @Test def consoleLinesReachTheLog(): Unit = {
    println("from the console")
    def logged = new String(Files.readAllBytes(log.toPath), "UTF-8")
    val deadline = System.currentTimeMillis() + 10000
    // Polls every 50 ms, for up to 10 s, until the printed line is in the log, and shows the log
    // if it never arrives.
    while (!logged.contains("from the console")) { assertTrue(System.currentTimeMillis() < deadline, logged); Thread.sleep(50) }
  }

  @Test def refusesSessionsPastMaxSessions(): Unit = {
    val e = assertThrows(classOf[ApplicationStarter.ErrorInitializeApplicationException],
      () => ApplicationStarter.requestApplication(ApplicationStarter.AppByMain("x", "x.Main", None, ApplicationStarter.NamedClassLoader("system")), None))
    // jpro.maxSessions = 0 makes even the first request fail, with a user message that starts this
    // way.
    assertTrue(e.usermsg.startsWith("Max number connections reached"))
  }
}
