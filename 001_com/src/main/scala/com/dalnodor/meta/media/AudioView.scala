/*
 * Group exposing the given MediaPlayer through a lazily created IROB.
 */
package com.dalnodor.meta.media

import javafx.scene.media.MediaPlayer
import simplefx.all._

class AudioView(_mediaPlayer: MediaPlayer) extends SimpleFXGroup {

  lazy val mediaPlayer = IROB[MediaPlayer] {
    _mediaPlayer
  }

}
