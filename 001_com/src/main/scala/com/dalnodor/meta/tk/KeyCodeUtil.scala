/*
 * Translates between browser-style key code names such as "KeyA" or "ArrowUp" and JavaFX KeyCode
 * values, and also indexes KeyCodes by their numeric code. The name-to-KeyCode table is written by
 * hand, and the reverse table is derived from it, so an entry added there also changes the reverse
 * direction. Neither lookup method throws: a missing entry falls back to the name "Unidentified"
 * or to KeyCode.UNDEFINED.
 */
package com.dalnodor.meta.tk

import com.dalnodor.internal.jvmabstraction.API
import javafx.scene.input.KeyCode

object KeyCodeUtil {
  // numeric key code of every known KeyCode -> that KeyCode
  val keyMap: Map[Int, KeyCode] =
    // toMap keeps the last pair for a repeated key, so if two KeyCodes report the same numeric
    // code, the one that comes later in the iteration of all wins.
    simplefx.all.KeyCode.all.map(x => (API.ExtendKeycode(x)._getCode, x)).toMap
  /**
   * Several names map to one KeyCode, so this table is many-to-one, and turning a KeyCode back
   * into a name loses which side or keypad the key came from. Lookups compare the exact,
   * case-sensitive string.
   */
  val jsKeyToFXKeyMap: Map[String, KeyCode] = Map[String, KeyCode](
    "KeyA" -> KeyCode.A,
    "KeyB" -> KeyCode.B,
    "KeyC" -> KeyCode.C,
    "KeyD" -> KeyCode.D,
    "KeyE" -> KeyCode.E,
    "KeyF" -> KeyCode.F,
    "KeyG" -> KeyCode.G,
    "KeyH" -> KeyCode.H,
    "KeyI" -> KeyCode.I,
    "KeyJ" -> KeyCode.J,
    "KeyK" -> KeyCode.K,
    "KeyL" -> KeyCode.L,
    "KeyM" -> KeyCode.M,
    "KeyN" -> KeyCode.N,
    "KeyO" -> KeyCode.O,
    "KeyP" -> KeyCode.P,
    "KeyQ" -> KeyCode.Q,
    "KeyR" -> KeyCode.R,
    "KeyS" -> KeyCode.S,
    "KeyT" -> KeyCode.T,
    "KeyU" -> KeyCode.U,
    "KeyV" -> KeyCode.V,
    "KeyW" -> KeyCode.W,
    "KeyX" -> KeyCode.X,
    "KeyY" -> KeyCode.Y,
    "KeyZ" -> KeyCode.Z,
    "ControlLeft" -> KeyCode.CONTROL,
    "ControlRight" -> KeyCode.CONTROL,
    "ShiftLeft" -> KeyCode.SHIFT,
    "ShiftRight" -> KeyCode.SHIFT,
    "CapsLock" -> KeyCode.CAPS,
    "AltLeft" -> KeyCode.ALT,
    "AltRight" -> KeyCode.ALT,
    "MetaLeft" -> KeyCode.META,
    "MetaRight" -> KeyCode.META,
    "Enter" -> KeyCode.ENTER,
    "Backspace" -> KeyCode.BACK_SPACE,
    "Tab" -> KeyCode.TAB,
    "Escape" -> KeyCode.ESCAPE,
    "Space" -> KeyCode.SPACE,
    "ArrowUp" -> KeyCode.UP,
    "ArrowDown" -> KeyCode.DOWN,
    "ArrowLeft" -> KeyCode.LEFT,
    "ArrowRight" -> KeyCode.RIGHT,
    "Insert" -> KeyCode.INSERT,
    "Delete" -> KeyCode.DELETE,
    "Home" -> KeyCode.HOME,
    "End" -> KeyCode.END,
    "PageUp" -> KeyCode.PAGE_UP,
    "PageDown" -> KeyCode.PAGE_DOWN,
    "F1" -> KeyCode.F1,
    "F2" -> KeyCode.F2,
    "F3" -> KeyCode.F3,
    "F4" -> KeyCode.F4,
    "F5" -> KeyCode.F5,
    "F6" -> KeyCode.F6,
    "F7" -> KeyCode.F7,
    "F8" -> KeyCode.F8,
    "F9" -> KeyCode.F9,
    "F10" -> KeyCode.F10,
    "F11" -> KeyCode.F11,
    "F12" -> KeyCode.F12,
    "F13" -> KeyCode.F13,
    "F14" -> KeyCode.F14,
    "F15" -> KeyCode.F15,
    "F16" -> KeyCode.F16,
    "F17" -> KeyCode.F17,
    "F18" -> KeyCode.F18,
    "F19" -> KeyCode.F19,
    "F20" -> KeyCode.F20,
    "F21" -> KeyCode.F21,
    "F22" -> KeyCode.F22,
    "F23" -> KeyCode.F23,
    "F24" -> KeyCode.F24,
    "Numpad0" -> KeyCode.NUMPAD0,
    "Numpad1" -> KeyCode.NUMPAD1,
    "Numpad2" -> KeyCode.NUMPAD2,
    "Numpad3" -> KeyCode.NUMPAD3,
    "Numpad4" -> KeyCode.NUMPAD4,
    "Numpad5" -> KeyCode.NUMPAD5,
    "Numpad6" -> KeyCode.NUMPAD6,
    "Numpad7" -> KeyCode.NUMPAD7,
    "Numpad8" -> KeyCode.NUMPAD8,
    "Numpad9" -> KeyCode.NUMPAD9,
    "NumpadAdd" -> KeyCode.ADD,
    "NumpadSubtract" -> KeyCode.SUBTRACT,
    "NumpadMultiply" -> KeyCode.MULTIPLY,
    "NumpadDivide" -> KeyCode.DIVIDE,
    "NumpadDecimal" -> KeyCode.DECIMAL,
    "NumpadEnter" -> KeyCode.ENTER,
    "NumpadEqual" -> KeyCode.EQUALS,
    "NumpadComma" -> KeyCode.COMMA,
    "IntlBackslash" -> KeyCode.BACK_QUOTE,
    "Digit1" -> KeyCode.DIGIT1,
    "Digit2" -> KeyCode.DIGIT2,
    "Digit3" -> KeyCode.DIGIT3,
    "Digit4" -> KeyCode.DIGIT4,
    "Digit5" -> KeyCode.DIGIT5,
    "Digit6" -> KeyCode.DIGIT6,
    "Digit7" -> KeyCode.DIGIT7,
    "Digit8" -> KeyCode.DIGIT8,
    "Digit9" -> KeyCode.DIGIT9,
    "Digit0" -> KeyCode.DIGIT0,
    "Minus" -> KeyCode.MINUS,
    "Equal" -> KeyCode.EQUALS,
    "BracketLeft" -> KeyCode.OPEN_BRACKET,
    "BracketRight" -> KeyCode.CLOSE_BRACKET,
    "Semicolon" -> KeyCode.SEMICOLON,
    "Quote" -> KeyCode.QUOTE,
    "Backslash" -> KeyCode.BACK_SLASH,
    "Comma" -> KeyCode.COMMA,
    "Period" -> KeyCode.PERIOD,
    "Slash" -> KeyCode.SLASH,
    "Backquote" -> KeyCode.BACK_QUOTE,
    "Unidentified" -> KeyCode.UNDEFINED
  )

  /**
   * Several strings share one KeyCode (ControlLeft and ControlRight, Enter and NumpadEnter, Equal
   * and NumpadEqual, Backquote and IntlBackslash), so the swap keeps one string per KeyCode. The
   * main key's name wins for Enter, Equal, Comma and Backquote; for the left and right variants,
   * map iteration order decides.
   */
  val fxKeyToJSKeyMap: Map[KeyCode, String] = jsKeyToFXKeyMap.map(_.swap) ++
    List("Enter", "Equal", "Comma", "Backquote").map(name => jsKeyToFXKeyMap(name) -> name)

  /**
   * Example: KeyCode.ENTER gives "Enter" even if the event came from "NumpadEnter". A KeyCode with
   * no entry, such as NUM_LOCK, gives "Unidentified", the same result as KeyCode.UNDEFINED.
   */
  def fxKeyToJSKey(x: KeyCode): String =
    fxKeyToJSKeyMap.getOrElse(x, "Unidentified")

  /**
   * A name not in the table, including a differently cased one like "keya", gives
   * KeyCode.UNDEFINED, the same as the explicit "Unidentified" entry, so callers can't tell an
   * unknown name from an unidentified key. Trace: "NumpadEnter" gives ENTER, and
   * fxKeyToJSKey(ENTER) returns "Enter", so a round trip can change the name.
   */
  def jsKeyToFXKey(x: String): KeyCode =
    jsKeyToFXKeyMap.getOrElse(x, KeyCode.UNDEFINED)

}
