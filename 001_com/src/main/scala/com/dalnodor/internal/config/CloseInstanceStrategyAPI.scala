/*
 * Reads the close strategies from the jpro configuration the first time this object is used,
 * checks them, and works out when an instance should be closed. Each level gives delays in whole
 * seconds after a tab close, disconnect, AFK or background event. For each event that happened,
 * getInstanceAliveInstant chooses a level with pickStrategy and adds that level's delay to the
 * event time. It returns the earliest of these deadlines together with its close reason.
 */
package com.dalnodor.internal.config

import java.time.{Duration, Instant}

import shared.SharedUtil.CloseReason._

object CloseInstanceStrategyAPI {
  private lazy val logger = org.slf4j.LoggerFactory.getLogger(this.getClass)

  val config = Config.jpro_conf

  // This runs during object initialization, so an absent section makes the first access to this
  // object fail with an AssertionError.
  assert(config.hasPath("jpro.closeInstanceStrategy"), "No closeInstanceStrategy defined")

  val strategies = parseStrategies(config, "jpro.closeInstanceStrategy")
  if (Config.JPRO.logCloseInstanceStrategy) {
    logger.info("CloseInstanceStrategy: " + strategies)
  }

  // Validation runs after the logging above, so a rejected configuration is still logged before
  // the assertion fails.
  validateStrategies(strategies)

  def validateStrategies(strategies: CloseInstanceStrategies): Unit = {
    assert(strategies.short.isDefined || strategies.medium.isDefined || strategies.long.isDefined, "No closeInstanceStrategy defined")
    // The assertion above must run first, because last on an empty list throws. pickStrategy
    // relies on this final level having no until.
    assert(List(strategies.short, strategies.medium, strategies.long).flatten.last.until.isEmpty, "Last defined strategy must not have until defined")

    def validateStrategy(strategy: CloseInstanceStrategy): Unit = {
      assert(strategy.closeOnTabCloseAfter.isDefined, "closeOnTabCloseAfter must be defined")
      assert(strategy.closeOnDisconnectAfter.isDefined, "closeOnDisconnectAfter must be defined")
    }

    strategies.short.foreach(validateStrategy)
    strategies.medium.foreach(validateStrategy)
    strategies.long.foreach(validateStrategy)
  }

  def parseStrategies(config: com.typesafe.config.Config, path: String) = CloseInstanceStrategies(
    parseStrategy(config, path + ".short"),
    parseStrategy(config, path + ".medium"),
    parseStrategy(config, path + ".long")
  )

  def parseStrategy(config: com.typesafe.config.Config, path: String): Option[CloseInstanceStrategy] = {
    // An absent level becomes None, so any of the three levels may be left out of the
    // configuration.
    if (!config.hasPath(path)) {
      return None
    }
    val c: com.typesafe.config.Config = config.getConfig(path)
    Some(CloseInstanceStrategy(
      until = if (c.hasPath("until")) {
        Some(Duration.ofSeconds(c.getInt("until")))
      } else {
        None
      },
      closeOnTabCloseAfter = filterNonPositive(Duration.ofSeconds(c.getInt("closeOnTabCloseAfter"))),
      closeOnDisconnectAfter = filterNonPositive(Duration.ofSeconds(c.getInt("closeOnDisconnectAfter"))),
      closeOnAFKAfter = filterNonPositive(Duration.ofSeconds(c.getInt("closeOnAFKAfter"))),
      closeOnBackgroundAfter = filterNonPositive(Duration.ofSeconds(c.getInt("closeOnBackgroundAfter"))),
    ))
  }

  // A negative duration disables the corresponding close trigger
  private def filterNonPositive(x: Duration) = {
    // Zero is not negative, so 0 gives Some(Duration.ZERO), and the deadline then equals the event
    // time.
    if (x.isNegative) {
      None
    } else {
      Some(x)
    }
  }

  // Picks the first strategy whose "until" lies beyond aliveSince, falling back to the last one
  def pickStrategy(strategies: CloseInstanceStrategies, aliveSince: Duration): CloseInstanceStrategy = {
    val validStrategies = List(strategies.short, strategies.medium, strategies.long).flatten

    if (validStrategies.isEmpty) {
      throw new RuntimeException("No strategies defined")
    }

    // Example: short has until 60s, medium has until 600s and long has none. With aliveSince 300s,
    // short is dropped because 60 > 300 is false, and medium is picked. With aliveSince 700s, only
    // long passes.
    validStrategies
      .filter(s => s.until.forall(_.compareTo(aliveSince) > 0))
      .headOption.getOrElse(validStrategies.last)
  }

  def getInstanceAliveInstant(strategy: CloseInstanceStrategies, startTime: Instant, tabCloseTime: Option[Instant], disconnectTime: Option[Instant], afkTime: Option[Instant], backgroundTime: Option[Instant]): Option[(Instant, String)] = {

    def calculateStrategy(instantOption: Option[Instant], eventType: String, get: CloseInstanceStrategy => Option[Duration]): Option[(Instant, String)] = {
      instantOption.flatMap(instant => {
        // The strategy is picked by the instance's age when the event happened, not by its current
        // age.
        val duration = java.time.Duration.between(startTime, instant)
        val strategyToUse = pickStrategy(strategy, duration)
        if (Config.JPRO.logCloseInstanceStrategy) {
          logger.info(s"CloseInstanceStrategy - strategyToUse: ${strategyToUse}")
        }
        // This gives None when the chosen level disables this trigger, so the event then sets no
        // deadline.
        get(strategyToUse).map(d => (instant.plus(d), eventType))
      })
    }

    val tabClosedUntil = calculateStrategy(tabCloseTime, tabClosed, _.closeOnTabCloseAfter)
    val disconnectUntil = calculateStrategy(disconnectTime, disconnect, _.closeOnDisconnectAfter)
    val afkUntil = calculateStrategy(afkTime, afk, _.closeOnAFKAfter)
    val backgroundUntil = calculateStrategy(backgroundTime, background, _.closeOnBackgroundAfter)

    if (Config.JPRO.logCloseInstanceStrategy) {
      logger.info(s"CloseInstanceStrategy - close because - tabClosed at: $tabClosedUntil disconnect at: $disconnectUntil, afk at: $afkUntil, background at: $backgroundUntil")
    }

    // Tuples sort by instant first. Example: a disconnect at start+100s with a 30s delay gives
    // start+130s. An AFK at start+50s with a 120s delay gives start+170s. The disconnect wins.
    List(tabClosedUntil, disconnectUntil, afkUntil, backgroundUntil).flatten.sorted.headOption
  }

  /**
   * This overload uses the strategies parsed and validated when the object was initialized.
   */
  def getInstanceAliveInstant(startTime: Instant, tabCloseTime: Option[Instant], disconnectTime: Option[Instant], afkTime: Option[Instant], backgroundTime: Option[Instant]): Option[(Instant, String)] = {
    getInstanceAliveInstant(strategies, startTime, tabCloseTime, disconnectTime, afkTime, backgroundTime)
  }

}
