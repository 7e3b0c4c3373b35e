/*
 * Sets up Logback from the first configuration location found (a classpath resource, a file path,
 * a URL, then a bundled default) and can then route standard output and error through a "Console"
 * logger. configure runs configureLogback and then redirectInErr, and its assertions reject a
 * second run once succeeded or hasFailed is set. Problems found before logging works are printed
 * to stderr and stacked in errors, so logErrors can replay them once a logger exists.
 */
package com.dalnodor.internal.server

import ch.qos.logback.classic.jul.LevelChangePropagator
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.classic.LoggerContext
import com.dalnodor.internal.config.Config
import org.apache.commons.io.output.TeeOutputStream
import org.apache.commons.exec.LogOutputStream
import org.slf4j.{ILoggerFactory, LoggerFactory, MDC}

import java.io.PrintStream
import java.net.{MalformedURLException, URI, URISyntaxException}
import org.slf4j.bridge.SLF4JBridgeHandler
import simplefx.util.ReflectionUtil.HelperReflection

import java.nio.file.Path
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor, Future}
import scala.util.DynamicVariable

object LoggerInitializer {

	/**
	 * New messages are prepended, so logErrors reverses the list to log them oldest first.
	 */
	private var errors: List[String] = Nil

	def logErrors(): Unit = {
		val logger = LoggerFactory.getLogger(getClass)
		this.errors.reverse.foreach(error => logger.error(error))
	}

	def loggerFactory: ILoggerFactory = LoggerFactory.getILoggerFactory

	/**
	 * Stays null until configureLogback runs, which sets Some(url) or None.
	 */
	var configLoggerUrl: Option[String] = null

	/**
	 * Parsing and URL conversion must both succeed: "logback.xml" parses as a URI but toURL throws
	 * IllegalArgumentException because it is not absolute, so it yields false.
	 */
	private def isValidURL(url: String): Boolean = try {
		new URI(url).toURL
		true
	} catch {
		case e: MalformedURLException => false
		case e: URISyntaxException => false
		case e: IllegalArgumentException => false
	}

	private var succeeded: Boolean = false
	private var hasFailed: Boolean = false
	/**
	 * When logToJUL is set, configureLogback sets neither flag, so this stays false.
	 */
	def isExecuted(): Boolean = this.succeeded || this.hasFailed

    def configure(): Unit = {
		assert(!hasFailed, "LoggerInitializer has already failed")
		assert(!succeeded, "LoggerInitializer has already succeeded")

		this.configureLogback()
		this.redirectInErr()
	}

	private def configureLogback(): Unit = {

		// Gives the resource's URI string, or records a not-found error and gives None.
		def resourceToUrl(classLoader: ClassLoader, resource: String): Option[String] = {
			val url = classLoader.getResource(resource)
			if (url != null) {
				Some(url.toURI.toString)
			} else {
				System.err.println(s"Logger resource '$resource' not found")
				this.errors = s"Logger resource '$resource' not found" :: this.errors
				None
			}
		}

		def installSLF4JBridge(): Unit = {
			if (Config.JPRO.internalLogJUL) {
				SLF4JBridgeHandler.removeHandlersForRootLogger()
				SLF4JBridgeHandler.install()
				println("installed SLF4JBridge")
			}
		}

		// Lazy, so each later source is resolved only if every earlier one gave None; empty config
		// values are skipped by the filter.
		lazy val explicitResourceUrl = Some(Config.JPRO.loggerResource)
			.filter(_.nonEmpty)
			.flatMap(resourceToUrl(ClassLoader.getSystemClassLoader, _))
		lazy val explicitFileUrl = Some(Config.JPRO.loggerFile)
			.filter(_.nonEmpty)
			.map(Path.of(_).toUri.toString)
		lazy val explicitUrl = Some(Config.JPRO.loggerUrl)
			.filter(_.nonEmpty)
		lazy val defaultResourceUrl = Some("logback-jpro-default.xml")
			.flatMap(resourceToUrl(LoggerInitializer.getClass.getClassLoader, _))

		// todo: is it required to support resources of dependency jars?
		// todo: is it ok if these resolvers also take files or urls staring with "file:" etc?
		configLoggerUrl = explicitResourceUrl.orElse(explicitFileUrl).orElse(explicitUrl).orElse(defaultResourceUrl)

		this.configLoggerUrl match {
			case Some(url) =>
				if (isValidURL(url)) {
					if (!Config.JPRO.logToJUL) {
						// Locking the factory serializes reconfiguration of the shared logger
						// context.
						loggerFactory synchronized {
							if (Config.JPRO.internalLogJUL) {
								SLF4JBridgeHandler.removeHandlersForRootLogger()
							}

							// If SLF4J is not backed by Logback, a separate context is created and
							// configured here instead.
							val ctx = loggerFactory match {
								case lc: LoggerContext => lc
								case _ =>
									println("Creating new dynamic logger context!")
									val loggerContext = new LoggerContext()
									loggerContext.setName("dynamic-jpro")
									loggerContext
							}
							// Resetting drops existing appenders and loggers, so the file's
							// configuration replaces the old setup rather than adding to it.
							ctx.reset()

							val configurator = new JoranConfigurator
							configurator.setContext(ctx)

							// Mirrors Logback level changes onto JUL loggers; setResetJUL also
							// resets existing JUL levels when it starts.
							val levelChangePropagator = new LevelChangePropagator
							levelChangePropagator.setContext(ctx)
							levelChangePropagator.setResetJUL(true)
							ctx.addListener(levelChangePropagator)

							// The root JUL handlers were removed above, so JUL output goes only
							// through the bridge.
							if (Config.JPRO.internalLogJUL) {
								SLF4JBridgeHandler.install()
								println("installed SLF4JBridge")
							}

							configurator.doConfigure(new URI(url).toURL)
							ctx.start()

							succeeded = true
						}
					}

				} else {
					// The bridge is still installed so JUL records reach SLF4J even without this
					// configuration.
					installSLF4JBridge()
					System.err.println(s"Logger URL '$url' is not valid, not configuring logback.")
					this.errors = s"Logger URL '$url' is not valid, not configuring logback." :: this.errors
					this.hasFailed = true
				}

			case None =>
				installSLF4JBridge()
				System.err.println(s"Could not detect a logback configuration file, not configuring logback.")
				this.errors = s"Could not detect a logback configuration file, not configuring logback." :: this.errors
				this.hasFailed = true
		}

	}

	private def redirectInErr(): Unit = {
		if (Config.JPRO.logConsole) {
			val loggerConsole = LoggerFactory.getLogger("Console");
			// A completed future that each logged line is chained onto, so lines are handled one
			// at a time in the order written.
			var f: Future[Unit] = Future.apply(())(ExecutionContext.global)
			implicit val context: ExecutionContextExecutor = ExecutionContext.global
			// The tee keeps writing every byte to the original stream as well as to the logger.
			System.setOut(recreateStream(System.out, (thread, line) => {
				MDC.put("threadNameConsole", thread.getName)
				loggerConsole.info(line + " - " + thread.getName)
				MDC.remove("threadNameConsole")
			}))
			System.setErr(recreateStream(System.err, (thread, line) => {
				MDC.put("threadNameConsole", thread.getName)
				loggerConsole.error(line + " - " + thread.getName)
				MDC.remove("threadNameConsole")
			}))

			// Scala's Console keeps its own stream variables, so they are replaced to make println
			// use the new streams.
			Console.useReflection.outVar = new DynamicVariable(System.out)
			Console.useReflection.errVar = new DynamicVariable(System.err)

			// Lines are logged in order by chaining each one onto the previous future.
			def recreateStream(oldOut: PrintStream, fun: (Thread, String) => Unit): PrintStream = {
				val loggerOutputStream: LogOutputStream = new LogOutputStream() {
					override def processLine(line: String, level: Int): Unit = {
						// The thread is captured at write time because fun later runs on a pool
						// thread.
						val thread = Thread.currentThread()
						// The lock makes concurrent writers each chain onto the latest f rather
						// than a stale one.
						LoggerInitializer.synchronized { f = f.map((_) => fun(thread, line)) }
					}
				}
				new PrintStream(new TeeOutputStream(loggerOutputStream, oldOut))
			}
		}
	}

}
