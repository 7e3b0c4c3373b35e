package com.dalnodor.internal.server

import java.util.concurrent.TimeUnit

import com.dalnodor.webapi.WebAPI
import com.dalnodor.webapi.server.ServerAPI
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

object JProInitializerTest {
  /** The start-up alone, for the JVMs that exitCode starts. */
  def main(args: Array[String]): Unit = JProInitializer.init()

  /** The exit code of a JVM running the start-up with these settings, None if it runs on after 60 s. */
  def exitCode(settings: String*): Option[Int] = {
    val headless = List("glass.platform", "monocle.platform", "prism.order", "slf4j.provider").map(k => s"-D$k=${System.getProperty(k)}")
    val command = List(ProcessHandle.current().info().command().get(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
      "-cp", System.getProperty("java.class.path")) ++ headless ++ settings :+ "com.dalnodor.internal.server.JProInitializerTest"
    val jvm = new ProcessBuilder(command.asJava).inheritIO().start()
    if (jvm.waitFor(60, TimeUnit.SECONDS)) Some(jvm.exitValue()) else { jvm.destroyForcibly(); None }
  }
}

class JProInitializerTest {
  import JProInitializerTest._

  /** Every start-up step runs in a headless JVM, and the web and server APIs are registered. */
  @Test def initRunsEveryStep(): Unit = {
    JProInitializer.init()
    assertTrue(JProInitializer.executed)
    assertTrue(JProInitializer.success)
    assertNotNull(ServerAPI.getServerAPI())
    assertNotNull(WebAPI.getServerInfo())
  }

  /** Where exits are prevented, a failing step or the end of the parent process still ends the JVM with -1. */
  @Test def failuresEndTheJVM(): Unit = {
    assertEquals(Some(255), exitCode("-Djpro.preventSystemExit=true", "-Djpro.onFXStartup=no.such.Main"))
    val parent = new ProcessBuilder("sleep", "8").start()
    assertEquals(Some(255), exitCode("-Djpro.preventSystemExit=true", s"-Djpro.parent.pid=${parent.pid}"))
  }
}
