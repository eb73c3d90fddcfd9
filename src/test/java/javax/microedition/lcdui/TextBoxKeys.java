package javax.microedition.lcdui;

/** Test helper: what the phone does when the user types into a native TextBox and presses OK. */
public final class TextBoxKeys {

    public static void submit(TextBox box, String text) {
        box.setString(text);
        for (int i = 0; i < box.getCommands().size(); i++) {
            Command command = (Command) box.getCommands().elementAt(i);
            if (command.getCommandType() == Command.OK) {
                box.getCommandListener().commandAction(command, box);
                return;
            }
        }
        throw new IllegalStateException("no OK command");
    }
}
