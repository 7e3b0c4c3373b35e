/*
 * Gives a MediaView an activateMediaView method whose body is empty.
 */
package com.dalnodor.meta.stream

import javafx.scene.media.MediaView
import simplefx.all._
import simplefx.core._

object UtilMedia {
  @Extend final class ExtMediaView(x: MediaView) {
    def activateMediaView: Unit = {}
  }
}
