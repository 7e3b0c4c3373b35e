/*
 * Starts the JPro server by one of two paths. Main runs startFromBoot: the optional startup hook,
 * logging setup, a JavaFX classpath check that exits with status 1, JProInitializer.init on a
 * background future, then Play's ProdServerStart. When Play boots first, startFromPlay does only
 * the logging and init steps, and only while playStarted is false. finishedFuture holds the
 * running init task.
 */
package com.dalnodor.internal.server

import com.dalnodor.internal.config.Config

import org.slf4j.LoggerFactory
import play.core.server.{ProdServerStart}
import simplefx.util.ReflectionUtil

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent._

object JProStarter {

  var playStarted = false
  var finishedFuture: Future[Any] = _

  def main(args: Array[String]): Unit = {
    startFromBoot(args)
  }

  def startFromBoot(args: Array[String]) = {

    onJVMStartup()

    //if play boots, this would be done in the JProLoggerConfigurator
    LoggerInitializer.configure()

    try {
      Class.forName("javafx.scene.Node")
    } catch {
      case c:ClassNotFoundException => {
        val logger = LoggerFactory.getLogger(getClass.getName)
        logger.error("JavaFX is not on the classpath. Maybe the release zip was not built for the current platform.");
        Runtime.getRuntime().exit(1);
      }
    }

    finishedFuture = Future {
      blocking {
        JProInitializer.init
      }
    }

    // Set before Play starts, so a later startFromPlay call skips a second logging setup and init.
    playStarted = true
    ProdServerStart.main(args)
  }

  def startFromPlay() = {
    if(!playStarted){
      LoggerInitializer.configure()

      finishedFuture = Future {
        blocking {
          JProInitializer.init
        }
      }
    }
  }

  def onJVMStartup() = {
    val onJVMStartupString = Config.JPRO.onJVMStartup
    // A null setting skips the hook; otherwise it calls that class's static main with no arguments
    // through the system class loader.
    if(onJVMStartupString!=null) {
      val refl = new ReflectionUtil(ClassLoader.getSystemClassLoader)
      refl.callStatic(onJVMStartupString, "main", Array[String]())
    }
  }
}
