package com.dalnodor.internal.server

import java.io._
import java.security.Permission
import javafx.application.Platform

import com.dalnodor.internal.chart.model.MonitoredData
import com.dalnodor.internal.config.Config
import com.dalnodor.internal.jvmabstraction.API
import com.dalnodor.meta.gc.GCInfo
import com.dalnodor.meta.stream
import com.dalnodor.webapi.WebAPI

import scala.concurrent.Future
import simplefx.core._
import simplefx.util.ReflectionUtil

object Initializer {

  lazy val logger = org.slf4j.LoggerFactory.getLogger(getClass.getName)
  lazy val activityLogger = org.slf4j.LoggerFactory.getLogger("com.dalnodor.activity")

  var executed = false

  var success = true

  /**
   * A failed step only clears success and is logged; later steps still run. The watchdog thread
   * prints a warning but never interrupts a slow step.
   */
  def execute(name: String)(x: => Any) = {
    var finished = false
    new Thread() {
      override def run(): Unit = {
        Thread.sleep(5000)
        if (!finished) {
          println("Initialization didn't finished after 5 seconds: " + name)
        }
      }
    }.start()
    try {
      x

      finished = true
    } catch {
      case throwable: Throwable =>
        success = false
        finished = true
        logger.error("error while applying configuration " + name + ": ", throwable)
    }
  }

  /**
   * Empty on purpose: calling it forces this object's body to run once, which performs every step
   * below.
   */
  def init() = {}

  activityLogger.info("Starting the server")
  logger.info(" *** Starting JPro: https://www.vendor.example/ ***")
  logger.info("OS: " + System.getProperty("os.name"))
  logger.info("JPro: " + stream.UtilResource.JProVersion)
  logger.info("Java version: " + System.getProperty("java.version"))
  logger.info(
    "JVM: " + System.getProperty("java.version") + " " + System
      .getProperty("java.vm.vendor"))

  execute("set WebAPIImplClass") {
    WebAPI.setWebAPIImpl(this.getClass().getClassLoader().loadClass("com.dalnodor.WebAPIImpl"))
  }

  execute("configure logging for out/err") {
    import org.apache.commons.io.output.TeeOutputStream
    import org.slf4j.LoggerFactory

    import scala.concurrent.ExecutionContext.Implicits.global
    if (Config.JPRO.logConsole) {
      val loggerConsole = LoggerFactory.getLogger("Console")
      // shared by out and err, so that lines are logged in order
      var f = Future {}
      def recreateStream(oldOut: PrintStream, fun: String => Unit ) = {
        val loggerOutputStream = new LogOutputStream() {
          protected def processLine(line: String, level: Int): Unit = {
            Initializer.synchronized { f = f.map(_ => fun(line)) }
          }
        }
        // The original stream still gets every byte, so console output stays visible while also
        // going to the logger.
        val teaout = new TeeOutputStream(loggerOutputStream, oldOut)
        new PrintStream(teaout)
      }
      System.setOut(recreateStream(System.out, loggerConsole.info))
      System.setErr(recreateStream(System.err, loggerConsole.error))
      // scala.Console keeps its own stream references, so println would bypass the redirect unless
      // these are replaced too.
      ReflectionUtil.HelperReflection(scala.Console).useReflection.outVar = new scala.util.DynamicVariable[PrintStream](System.out)
      ReflectionUtil.HelperReflection(scala.Console).useReflection.errVar =
        new scala.util.DynamicVariable[PrintStream](System.err)
      logger.info("redirected OUT / ERR")
    }

    if (Config.JPRO.logJUL) {
      org.slf4j.bridge.SLF4JBridgeHandler.removeHandlersForRootLogger()
      org.slf4j.bridge.SLF4JBridgeHandler.install()
      logger.info("installed SLF4JBridge")
    }
  }

  execute("Install SecurityManager") {
    if (Config.JPRO.preventSystemExit) {
      val oldSecurityManager = System.getSecurityManager()
      System.setSecurityManager(new SecurityManager {
        private def checkOnlyPermission(permission: Permission) {
          // Matches any exitVM.<status> permission; unit tests may still exit.
          if (!Config.JPRO.isUnitTest && permission.getName().startsWith("exitVM")) {
            logger.warn("JPro prevent System.exit")
            throw new Exception("Prevented System.exit")
          }
        }

        override def checkPermission(permission: Permission) {
          checkOnlyPermission(permission)
          // Chain to the earlier manager so its checks stay in force.
          if (oldSecurityManager != null) {
            oldSecurityManager.checkPermission(permission)
          }
        }

        override def checkPermission(permission: Permission, context: java.lang.Object) {
          checkOnlyPermission(permission)
          if (oldSecurityManager != null) {
            oldSecurityManager.checkPermission(permission, context)
          }
        }
      })
    }
  }

  execute("inject monocle") {
    MonocleInitializer.initialize()
  }

  execute("reduce javafx keybindings") {
    if (Config.JPRO.reduceInputKeyBindings) {
      runLater {
        API.JVM.fixShortcutsStatic()
      }
    }

  }

  execute("javafx configuration") {
    runLater {
      logger.info("JavaFX version: " + System.getProperty("javafx.runtime.version"))

      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader())

      if (Config.JPRO.force_shutdown) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
          override def run() {
            // Integer division, e.g. 524288000 bytes gives 500 MB.
            activityLogger.info("Closing the server -> used memory: " + GCInfo.usedMemory/(1024*1024) + " MB  -  free system memory: " + GCInfo.freeSystemMemory/(1024*1024) + " MB")
            sleep(1.s)
            // halt(1) skips the other shutdown hooks and ends with status 1 one second after the
            // memory log.
            Runtime.getRuntime().halt(1)
          }
        })
      }

      ConfigLogger.logBindingsAfter = 999999 * hour
      forcedGC = {
        val freq = Config.JPRO.forceGCEvery
        // Zero or a negative value disables forced GC; 30 means every 30 seconds.
        if (freq > 0) {
          Some(freq.s)
        } else {
          None
        }
      }
      // Keeps the JavaFX runtime alive when no window is open.
      Platform.setImplicitExit(false)

      if (Config.JPRO.restart) {
        logger.info("jpro.restart is enabled! ")
        (new Restarter()).start()
      }
      MonitoredData.start(true)
    }

  }

  execute("Init Canvas Accessor") {
    import com.dalnodor.meta.stream.Util.toExtCanvas
    API.JVM.setCanvasUpdatePeer((canvas, bytes, objs) => {
      toExtCanvas(canvas).addFrame(bytes, objs)
      Config.JPRO.canvasRenderOnServer
    })
  }


  // Set even when a step failed; success records that.
  executed = true

  logger.info("finished init!")

}
