/*
 * Holds one level's optional age limit and its optional delay after each event type.
 */
package com.dalnodor.internal.config

import java.time.Duration

case class CloseInstanceStrategy(until: Option[Duration], closeOnTabCloseAfter: Option[Duration], closeOnDisconnectAfter: Option[Duration], closeOnAFKAfter: Option[Duration], closeOnBackgroundAfter: Option[Duration])
