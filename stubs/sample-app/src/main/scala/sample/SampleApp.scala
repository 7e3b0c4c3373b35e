/*
 * Stand-in for a user's JavaFX application, the kind the server serves: a label, a text field
 * and a button that copies the field's text into the label and tells the client through the
 * WebAPI.
 */
package sample

import com.dalnodor.webapi.JProApplication
import javafx.scene.Scene
import javafx.scene.control.{Button, Label, TextField}
import javafx.scene.layout.VBox
import javafx.stage.Stage

class SampleApp extends JProApplication {
  def start(stage: Stage): Unit = {
    val label = new Label("Hello")
    val field = new TextField()
    val button = new Button("Copy")
    button.setOnAction { _ =>
      label.setText(field.getText)
      getWebAPI().setCookie("copied", field.getText)
      getWebAPI().executeScript("console.log('copied')")
    }
    stage.setTitle("Sample")
    stage.setScene(new Scene(new VBox(10, label, field, button), 300, 200))
    stage.show()
  }
}
