/*
 * Sets the logger properties in the object's initializer. JUnit loads the object to call its
 * BeforeAll, so they are set before any test. The test reads the private errors field by
 * reflection, to check that the missing resource was recorded while the URL was still used.
 */
package com.dalnodor.internal.logger

import com.dalnodor.internal.server.LoggerInitializer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

/** Its own JVM: a logger resource that doesn't exist, then a URL. */
object LoggingSettingsTest {
  val url: String = getClass.getResource("/logback-jpro-default.xml").toURI.toString
  System.setProperty("jpro.logger.resource", "no-such-logback.xml")
  System.setProperty("jpro.logger.url", url)
  @BeforeAll def settingsFirst(): Unit = ()
}

class LoggingSettingsTest {
  @Test def missingResourceIsAnErrorAndTheURLIsUsed(): Unit = {
    LoggerInitializer.configure()
    assertEquals(Some(LoggingSettingsTest.url), LoggerInitializer.configLoggerUrl)
    val errors = classOf[LoggerInitializer.type].getDeclaredField("errors")
    errors.setAccessible(true)
    // The missing resource is recorded as exactly one error, and configuration still goes on with
    // the URL.
    assertEquals(List("Logger resource 'no-such-logback.xml' not found"), errors.get(LoggerInitializer))
  }
}
