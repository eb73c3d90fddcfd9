/*
 * Turns LCDUI command presses and widget events into calls on a MainController that runs the UI as
 * numbered states. commandAction drops presses that arrive too soon after the last one and handles
 * a few popup-row codes itself. It rebuilds the options popup for the current state from pooled
 * MenuItem objects and closes popups on cancel; anything else goes to dispatchCommand, which calls
 * the handler for that state. fillCommandList works out the two soft keys from the active window,
 * the selected widget and the state. initCommands must run first, because the commands array and
 * the item pools stay null until it does.
 */
package unnamed;

import impl.MainMIDlet;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Both MenuHost and CommandListener are implemented here, so display commands and text-box
 * submissions arrive through the same object. The class is final and its constructor is protected,
 * so only code in this package can create it.
 */
public final class CommandMenu implements MenuHost, CommandListener
{
    /**
     * Starts at construction time, so presses in the first 500 ms are dropped. commandAction sets
     * it to zero on each accepted press and stamps it again only on some paths, so the 500 ms
     * guard applies only after those paths.
     */
    private long lastCommandTime = System.currentTimeMillis();
    private MainController controller;
    /**
     * Rebuilt from scratch by each fillCommandList call. Its first two elements become the soft
     * keys, and hasCommand searches the whole list. It can hold a null entry used as padding.
     */
    private Vector commandList = new Vector();
    /**
     * Changed only through setEnabled. Many popup rows take it as their enable flag, and several
     * soft-key choices depend on it. A change takes effect at the next popup rebuild or
     * fillCommandList.
     */
    private boolean enabled;
    /**
     * Static, so every instance shares it. The slot starts with an empty label, and setCustomLabel
     * replaces the Command in that slot.
     */
    protected static int customIndex = 49;
    /**
     * Slots 12, 13, 29, 42 and 43 are never filled by initCommands, so getCommand returns null for
     * them. Commands are matched by identity (==), so each slot is a distinct command even when
     * its label and type equal another slot's.
     */
    private Command[] commands = new Command[56];
    /**
     * State 2 fills the first 12 slots; the last is kept for the code-68 and link entries. The same
     * objects are reused every time the popup is rebuilt.
     */
    protected MenuItem[] listItems = new MenuItem[13];
    /**
     * Six more pooled items, created by initCommands together with listItems.
     */
    protected MenuItem[] extraItems = new MenuItem[6];

    /**
     * Stores only the controller. Every commands slot and pool entry stays null until initCommands
     * runs.
     */
    protected CommandMenu(MainController controller)
    {
        this.controller = controller;
    }

    /**
     * Each Command gets its label from LocalizedText by numeric id. Calling this again replaces
     * every Command and pooled item with a new object. That drops any label set through
     * setCustomLabel or setSecondaryLabel, and references held elsewhere (for example, soft keys
     * already shown) stop matching by ==.
     */
    protected final void initCommands()
    {
        // The command type matters beyond the label: fillCommandList moves a CANCEL, BACK or EXIT
        // command at the head of its list to the second soft key.
        commands[0] = new Command(LocalizedText.getString((short) 112), Command.SCREEN, 1);
        commands[1] = new Command(LocalizedText.getString((short) 8), Command.OK, 1);
        commands[2] = new Command(LocalizedText.getString((short) 9), Command.CANCEL, 1);
        commands[3] = new Command(LocalizedText.getString((short) 30), Command.OK, 1);
        commands[4] = new Command(LocalizedText.getString((short) 2), Command.OK, 1);
        commands[5] = new Command(LocalizedText.getString((short) 1), Command.CANCEL, 1);
        commands[6] = new Command(LocalizedText.getString((short) 35), Command.CANCEL, 1);
        commands[7] = new Command(LocalizedText.getString((short) 67), Command.OK, 1);
        commands[8] = new Command(LocalizedText.getString((short) 74), Command.OK, 1);
        commands[9] = new Command(LocalizedText.getString((short) 2), Command.OK, 1);
        commands[10] = new Command(LocalizedText.getString((short) 1), Command.CANCEL, 1);
        // One of only two commands with priority 2 of type BACK. commandAction restamps the
        // debounce time after it.
        commands[11] = new Command(LocalizedText.getString((short) 26), Command.BACK, 2);
        commands[14] = new Command(LocalizedText.getString((short) 23), Command.SCREEN, 1);
        commands[15] = new Command(LocalizedText.getString((short) 24), Command.CANCEL, 1);
        commands[16] = new Command(LocalizedText.getString((short) 66), Command.CANCEL, 1);
        commands[17] = new Command(LocalizedText.getString((short) 12), Command.SCREEN, 2);
        commands[18] = new Command(LocalizedText.getString((short) 212), Command.SCREEN, 2);
        commands[19] = new Command(LocalizedText.getString((short) 111), Command.BACK, 1);
        commands[20] = new Command(LocalizedText.getString((short) 5), Command.CANCEL, 2);
        commands[21] = new Command(LocalizedText.getString((short) 43), Command.CANCEL, 1);
        commands[22] = new Command(LocalizedText.getString((short) 112), Command.OK, 1);
        commands[23] = new Command(LocalizedText.getString((short) 113), Command.CANCEL, 1);
        commands[24] = new Command(LocalizedText.getString((short) 114), Command.OK, 1);
        commands[25] = new Command(LocalizedText.getString((short) 49), Command.OK, 1);
        commands[26] = new Command(LocalizedText.getString((short) 30), Command.CANCEL, 1);
        commands[27] = new Command(LocalizedText.getString((short) 235), Command.OK, 1);
        commands[28] = new Command(LocalizedText.getString((short) 13), Command.CANCEL, 1);
        commands[30] = new Command(LocalizedText.getString((short) 236), Command.CANCEL, 1);
        commands[31] = new Command(LocalizedText.getString((short) 2), Command.OK, 1);
        commands[32] = new Command(LocalizedText.getString((short) 1), Command.CANCEL, 1);
        commands[33] = new Command(LocalizedText.getString((short) 10), Command.EXIT, 1);
        commands[34] = new Command(LocalizedText.getString((short) 239), Command.CANCEL, 1);
        commands[35] = new Command(LocalizedText.getString((short) 10), Command.OK, 1);
        commands[36] = new Command(LocalizedText.getString((short) 66), Command.SCREEN, 2);
        commands[38] = new Command(LocalizedText.getString((short) 2), Command.OK, 1);
        commands[37] = new Command(LocalizedText.getString((short) 10), Command.CANCEL, 1);
        commands[39] = new Command(LocalizedText.getString((short) 8), Command.OK, 1);
        commands[40] = new Command(LocalizedText.getString((short) 183), Command.BACK, 1);
        commands[41] = new Command(LocalizedText.getString((short) 131), Command.CANCEL, 1);
        commands[44] = new Command(LocalizedText.getString((short) 48), Command.CANCEL, 1);
        commands[45] = new Command(LocalizedText.getString((short) 113), Command.OK, 1);
        commands[46] = new Command(LocalizedText.getString((short) 2), Command.OK, 1);
        commands[47] = new Command(LocalizedText.getString((short) 109), Command.OK, 1);
        commands[48] = new Command(LocalizedText.getString((short) 25), Command.OK, 1);
        // The empty label stays until setCustomLabel puts a new Command in this slot.
        commands[customIndex] = new Command("", Command.OK, 1);
        commands[50] = new Command(LocalizedText.getString((short) 236), Command.OK, 1);
        commands[51] = new Command(LocalizedText.getString((short) 9), Command.CANCEL, 1);
        commands[52] = new Command(LocalizedText.getString((short) 236), Command.OK, 1);
        commands[53] = new Command(LocalizedText.getString((short) 9), Command.CANCEL, 1);
        commands[54] = new Command(LocalizedText.getString((short) 2), Command.OK, 1);
        commands[55] = new Command(LocalizedText.getString((short) 107), Command.CANCEL, 1);

        // These objects are created once and changed in place each time the options popup is
        // rebuilt, so a row added earlier shows the settings of the most recent setCode or
        // setCodedItem call on its slot.
        listItems[0] = new MenuItem();
        listItems[1] = new MenuItem();
        listItems[2] = new MenuItem();
        listItems[3] = new MenuItem();
        listItems[4] = new MenuItem();
        listItems[5] = new MenuItem();
        listItems[6] = new MenuItem();
        listItems[7] = new MenuItem();
        listItems[8] = new MenuItem();
        listItems[9] = new MenuItem();
        listItems[10] = new MenuItem();
        listItems[11] = new MenuItem();
        listItems[12] = new MenuItem();
        extraItems[0] = new MenuItem();
        extraItems[1] = new MenuItem();
        extraItems[2] = new MenuItem();
        extraItems[3] = new MenuItem();
        extraItems[4] = new MenuItem();
        extraItems[5] = new MenuItem();
    }

    /**
     * No bounds check: indexes outside 0..55 throw ArrayIndexOutOfBoundsException, and unfilled
     * slots return null.
     */
    protected final Command getCommand(int index)
    {
        return commands[index];
    }

    /**
     * Called when a text box is submitted.
     */
    public final void submitText(Command cmd, TextInputScreen sender, TextBox box)
    {
        // The main screen manager is made current before the controller sees the text. If the
        // handler then switches to another screen, its own setCurrent call comes later and wins.
        controller.display.setCurrent(MainController.screenManager);
        // Passes the full current contents of the box, together with the screen and command that
        // sent it.
        controller.handleCommandFor(box.getString(), sender, cmd);
    }

    /**
     * Order of checks: the debounce; the popup-row codes 0, 6 and 68; the main-screen shortcut;
     * the options-popup build for commands[0]; cancel handling for open popups; link opening; then
     * dispatch by state. Each early return skips everything after it.
     */
    public final void commandAction(Command cmd, Displayable sender)
    {
        // ignore commands arriving too soon after the previous one
        if (System.currentTimeMillis() - lastCommandTime < 500L)
        {
            return;
        }
        // From here on the next press passes the 500 ms check, unless one of the paths below
        // stamps the time again. The early returns for codes 0, 6 and 68 leave it at zero.
        lastCommandTime = 0L;
        // When both popups are visible, the sub-menu's selection is taken. When neither is
        // visible, this stays null, and the row-code checks below all fail.
        MenuItem selectedItem = null;
        // get the selected item of the open popup (if any)
        if (controller.subMenuWindow.visible)
        {
            selectedItem = (MenuItem) controller.subMenuList.getSelectedItem();
        }
        else if (controller.optionsWindow.visible)
        {
            selectedItem = (MenuItem) controller.optionsList.getSelectedItem();
        }

        // A row whose visible flag is false ignores only commands[3]. Other commands on the same
        // row continue.
        if (selectedItem != null && !selectedItem.visible && cmd == commands[3])
        {
            return;
        }

        // Rows with code 0 open the client's description text in the platform browser and never
        // reach the state handler.
        if (cmd == commands[3] && selectedItem != null && selectedItem.code == 0)
        {
            // In state 17 the selected entry is kept as searchResult before the browser request is
            // made.
            if (controller.getState() == 17 && controller.itemList.getSelectedEntry() instanceof SearchResult)
            {
                controller.searchResult = (SearchResult) controller.itemList.getSelectedEntry();
            }
            // When this returns null, nothing is opened, but the method still returns.
            String stringURL = controller.client.getDescriptionText();
            if (stringURL != null)
            {
                try
                {
                    // The text passes through webAddress, so a bare host gets the http scheme
                    // added.
                    MainMIDlet.instance.platformRequest(webAddress(stringURL));
                }
                catch (ConnectionNotFoundException err)
                {
                }
            }
            return;
        }
        // Code 6 asks the controller to confirm exit. Code 68 below pushes state 21. Both return
        // before the timer start and before dispatch.
        if (cmd == commands[3] && selectedItem != null && selectedItem.code == 6)
        {
            controller.confirmExit();
            return;
        }
        if (cmd == commands[3] && selectedItem != null && selectedItem.code == 68)
        {
            controller.pushState((byte) 21, true);
            return;
        }

        // Every other command restarts the controller's long timer. commands[33] and commands[31]
        // are the only exceptions.
        if (cmd != commands[33] && cmd != commands[31])
        {
            controller.startLongTimer();
        }

        // While the main screen is shown, the command and selected row go straight to
        // handleCommand. The time is stamped, so the 500 ms guard applies to the next press.
        if (controller.mainScreen.visible)
        {
            controller.handleCommand(cmd, selectedItem);
            lastCommandTime = System.currentTimeMillis();
            return;
        }

        // commands[0] opens the options popup. If the popup is already visible, nothing is
        // rebuilt, but the two assignments below still refresh the stored selection.
        if (cmd == commands[0])
        {
            // Both fields take the list selection before the popup is built. Cases 2, 13, 19 and
            // 21 below read optionsList.selectedItem, and the cancel path at 452 clears both.
            controller.optionsList.selectedItem = controller.itemList.getSelectedEntry();
            controller.optionsEntry = controller.itemList.getSelectedEntry();
            if (!controller.optionsWindow.visible)
            {
                // rebuild the options popup
                if (controller.getState() != 0)
                {
                    // In state 0 the rows are neither cleared nor rebound. In every other state
                    // the popup starts from an empty row list bound with spacing 0.
                    controller.client.getOptionRows().clearItems();
                    controller.menuPainter.setSpacing(0);
                    controller.optionsList.bind(controller.client.getOptionRows(), controller.menuPainter, 0);
                }

                // The screen manager's selected widget. The phone-number check and the link row at
                // the end of the build both read it.
                Widget source = MainController.screenManager.getSelectedItem();
                // State 4 is excluded because its own case adds the code-68 row in listItems[1].
                // Without this check, that state would get the row twice.
                if (controller.getState() != 4 && source instanceof TextInputScreen &&
                    ((TextInputScreen) source).getInputMode() == TextField.PHONENUMBER)
                {
                    // The last slot, which no state's case uses, is shared by the code-68 entry and
                    // the code-72 link entry below.
                    controller.client.getOptionRows()
                        .addItem(listItems[listItems.length - 1].setCode(68, (short) 148, true));
                }

                ServerEntry entry;
                // Each case adds rows in display order. Within one case no pool slot is used
                // twice, because a slot's object is changed in place and would otherwise show the
                // later settings on both rows.
                switch (controller.getState())
                {
                    // The code-49 row appears only when the client is not flagged and the
                    // controller has inputs. The other three rows are always added.
                    case 1:
                        if (!controller.client.isFlagged() && controller.hasInputs())
                        {
                            controller.client.getOptionRows().addItem(listItems[0].setCode(49, (short) 5, true));
                        }
                        controller.client.getOptionRows().addItem(listItems[1].setCode(8, (short) 45, true));
                        controller.client.getOptionRows().addItem(listItems[3].setCode(1, (short) 3, true));
                        controller.client.getOptionRows().addItem(listItems[4].setCode(6, (short) 10, true));
                        break;
                    case 2:
                        // entry stays null when the contact list is empty. In that case only the
                        // nine fixed rows from listItems[3] onward appear.
                        entry = null;
                        if (controller.client.state.contacts.items.size() > 0)
                        {
                            if (controller.optionsList.selectedItem != null)
                            {
                                entry = (ServerEntry) controller.optionsList.selectedItem;
                            }
                            else
                            {
                                entry = (ServerEntry) controller.itemList.getSelectedEntry();
                            }
                        }
                        // Entries with status 9 or 11 get none of the entry-specific rows.
                        if (entry != null && entry.status != 9 && entry.status != 11)
                        {
                            // The code-16 row appears only for status 8 or 0.
                            if (entry.status == 8 || entry.status == 0)
                            {
                                controller.client.getOptionRows().addItem(listItems[0].setCode(16, (short) 223, enabled));
                            }
                            // With a non-zero call mode, the contact-aware variant of the code-3
                            // row is used when there are active items and the entry has a contact.
                            // Otherwise the plain row is added if the entry is inactive or any
                            // items are active. Example: call mode 0 with no active items gives no
                            // code-3 row.
                            if (controller.getCallMode() != 0)
                            {
                                if (controller.hasActiveItems() > 0 && entry.details.hasContact())
                                {
                                    controller.client.getOptionRows()
                                        .addItem(listItems[1].setCodedItem(3, (short) 13, true, enabled));
                                }
                                else if (!entry.isActive() || controller.hasActiveItems() > 0)
                                {
                                    controller.client.getOptionRows().addItem(listItems[1].setCode(3, (short) 13, enabled));
                                }
                            }
                            else if (controller.hasActiveItems() > 0 && entry.isActive())
                            {
                                controller.client.getOptionRows().addItem(listItems[1].setCode(3, (short) 13, enabled));
                            }
                            // Inactive entries also get the code-12 row.
                            if (!entry.isActive())
                            {
                                controller.client.getOptionRows().addItem(listItems[2].setCode(12, (short) 185, enabled));
                            }
                        }
                        // These rows are added whatever the entry is. Code 0 opens the browser
                        // path at the top of commandAction, code 6 asks to confirm exit, and code
                        // 74 makes commandAction call showStatusMenu before dispatch.
                        controller.client.getOptionRows().addItem(listItems[3].setCodedItem(2, (short) 11, true, enabled));
                        controller.client.getOptionRows().addItem(listItems[4].setCodedItem(65, (short) 70, true, true));
                        controller.client.getOptionRows().addItem(listItems[5].setCodedItem(66, (short) 143, true, true));
                        controller.client.getOptionRows().addItem(listItems[6].setCode(8, (short) 45, true));
                        controller.client.getOptionRows().addItem(listItems[7].setCode(74, (short) 203, enabled));
                        controller.client.getOptionRows().addItem(listItems[8].setCode(0, (short) 107, true));
                        controller.client.getOptionRows().addItem(listItems[9].setCode(1, (short) 3, true));
                        controller.client.getOptionRows().addItem(listItems[10].setCode(7, (short) 29, true));
                        controller.client.getOptionRows().addItem(listItems[11].setCode(6, (short) 10, true));
                        break;
                    case 4:
                        // compareTo("") is non-zero exactly when the text is non-empty. The row is
                        // enabled only when the call mode is non-zero and the enabled flag is set.
                        if (controller.textField.getText().compareTo("") != 0)
                        {
                            controller.client.getOptionRows().addItem(listItems[0].setCode(3, (short) 13,
                                    controller.getCallMode() != 0 && enabled));
                        }
                        if (source instanceof TextInputScreen && ((TextInputScreen) source).getInputMode() == TextField.PHONENUMBER)
                        {
                            controller.client.getOptionRows().addItem(listItems[1].setCode(68, (short) 148, true));
                        }
                        controller.client.getOptionRows().addItem(listItems[2].setCode(8, (short) 45, true));
                        controller.client.getOptionRows().addItem(listItems[4].setCode(0, (short) 107, true));
                        controller.client.getOptionRows().addItem(listItems[5].setCode(1, (short) 3, true));
                        controller.client.getOptionRows().addItem(listItems[6].setCode(7, (short) 29, true));
                        // Rows appear in the order of the addItem calls, not in slot order. This
                        // slot-3 row therefore shows between the code-7 and code-6 rows.
                        controller.client.getOptionRows().addItem(listItems[3].setCode(74, (short) 203, enabled));
                        controller.client.getOptionRows().addItem(listItems[7].setCode(6, (short) 10, true));
                        break;
                    case 6:
                        // The code-51 row needs non-empty text. The code-39 row is always added.
                        if (controller.textField.getText().compareTo("") != 0)
                        {
                            controller.client.getOptionRows().addItem(listItems[0].setCode(51, (short) 113, enabled));
                        }
                        controller.client.getOptionRows().addItem(listItems[1].setCode(39, (short) 26, true));
                        break;
                    case 7:
                        // The code-51 row needs at least 11 characters. Example: with 10
                        // characters, only the code-39 and code-50 rows appear.
                        if (controller.textField.getText().length() >= 11)
                        {
                            controller.client.getOptionRows().addItem(listItems[0].setCode(51, (short) 113, true));
                        }
                        controller.client.getOptionRows().addItem(listItems[1].setCode(39, (short) 26, true));
                        controller.client.getOptionRows().addItem(listItems[2].setCode(50, (short) 9, true));
                        break;
                    case 11:
                        // The code-40 row needs typed text and more than one attribute on the
                        // current element.
                        if (controller.textField.getLength() > 0 && controller.client.getCurrent().attributeCount() > 1)
                        {
                            controller.client.getOptionRows().addItem(listItems[0].setCode(40, (short) 202, enabled));
                        }
                        controller.client.getOptionRows().addItem(listItems[1].setCode(20, (short) 61, enabled));
                        controller.client.getOptionRows().addItem(listItems[2].setCode(21, (short) 62, true));
                        controller.client.getOptionRows().addItem(listItems[3].setCode(22, (short) 63, enabled));
                        // The code-24 row needs at least three attributes. Example: with 2
                        // attributes, the rows are codes 20, 21 and 22.
                        if (controller.client.getCurrent().attributeCount() > 2)
                        {
                            controller.client.getOptionRows().addItem(listItems[4].setCode(24, (short) 64, enabled));
                        }
                        break;
                    case 13:
                        // The entry comes from the selection stored when this build started. The
                        // rows need more than one attribute on the current element.
                        if (controller.client.getCurrent().attributeCount() > 1 &&
                            (entry = (ServerEntry) controller.optionsList.selectedItem) != null)
                        {
                            // Entries with a positive id and a status other than -12 get the
                            // code-28 row (non-zero call mode and status not 9) and the code-26
                            // row. An entry with id 0 or less and a status other than -12 gets no
                            // rows.
                            if (entry.id > 0 && entry.status != -12)
                            {
                                if (controller.getCallMode() != 0 && entry.status != 9)
                                {
                                    if (entry.details.hasContact() && controller.hasActiveItems() > 0)
                                    {
                                        controller.client.getOptionRows().addItem(listItems[0].setCodedItem(28, (short) 13,
                                                true, controller.getCallMode() != 0 && enabled));
                                    }
                                    else
                                    {
                                        controller.client.getOptionRows().addItem(listItems[0].setCode(28, (short) 13,
                                                controller.getCallMode() != 0 && enabled));
                                    }
                                }
                                controller.client.getOptionRows().addItem(listItems[1].setCode(26, (short) 68, enabled));
                                // This leaves the switch, not the method, so the link entry and
                                // showWindow below still run.
                                break;
                            }
                            // Status -12 gets the code-77 row, plus the code-78 row when the call
                            // mode is non-zero.
                            if (entry.status == -12)
                            {
                                controller.client.getOptionRows().addItem(listItems[0].setCode(77, (short) 227, enabled));
                                if (controller.getCallMode() != 0)
                                {
                                    controller.client.getOptionRows().addItem(listItems[1].setCode(78, (short) 13, enabled));
                                }
                            }
                        }
                        break;
                    case 14:
                    {
                        // Only listItems[1] is used in this state, so the popup has at most one
                        // state row. Which row it is depends on the state peekState(1) reports and
                        // on the current entry's status.
                        if (controller.peekState(1) == 17)
                        {
                            controller.client.getOptionRows().addItem(listItems[1].setCode(28, (short) 31, enabled));
                            break;
                        }
                        if (controller.peekState(1) != 4)
                        {
                            ServerEntry current = controller.currentEntry;
                            // A null current entry, or one with status 11, adds nothing here.
                            if (current != null && current.status != 9 && current.status != 11)
                            {
                                controller.client.getOptionRows().addItem(listItems[1].setCode(15, (short) 50, enabled));
                                break;
                            }
                            if (current != null && current.status == 9)
                            {
                                controller.client.getOptionRows().addItem(listItems[1].setCode(36, (short) 110, enabled));
                            }
                        }
                        break;
                    }
                    case 19:
                        // The entry-kind rows appear only when there is a selected entry. The six
                        // fixed rows below are always added, and slot 2 is not used in this state.
                        if (controller.optionsList.selectedItem != null)
                        {
                            if (controller.itemList.getSelectedEntry() instanceof ElementNode)
                            {
                                controller.client.getOptionRows().addItem(listItems[0].setCode(42, (short) 66, enabled));
                                controller.client.getOptionRows().addItem(listItems[1].setCode(25, (short) 65, enabled));
                            }
                            else if (controller.itemList.getSelectedEntry() instanceof EmptyEntry)
                            {
                                controller.client.getOptionRows().addItem(listItems[1].setCode(64, (short) 132, enabled));
                            }
                            else if (controller.itemList.getSelectedEntry() instanceof ContactEntry)
                            {
                                controller.client.getOptionRows().addItem(listItems[0].setCode(40, (short) 23, enabled));
                                controller.client.getOptionRows().addItem(listItems[1].setCode(18, (short) 212, enabled));
                            }
                            // The code-71 row depends on hasMoreOptions and is added only when
                            // there is a selection.
                            if (controller.hasMoreOptions())
                            {
                                controller.client.getOptionRows().addItem(listItems[3].setCode(71, (short) 252, enabled));
                            }
                        }
                        controller.client.getOptionRows().addItem(listItems[4].setCode(8, (short) 45, true));
                        controller.client.getOptionRows().addItem(listItems[5].setCode(74, (short) 203, enabled));
                        controller.client.getOptionRows().addItem(listItems[6].setCode(0, (short) 107, true));
                        controller.client.getOptionRows().addItem(listItems[7].setCode(1, (short) 3, true));
                        controller.client.getOptionRows().addItem(listItems[8].setCode(7, (short) 29, true));
                        controller.client.getOptionRows().addItem(listItems[9].setCode(6, (short) 10, true));
                        break;
                    case 21:
                        // The code-3 row needs a selection. The code-39 row needs the text field
                        // to be on screen.
                        if (controller.optionsList.selectedItem != null)
                        {
                            controller.client.getOptionRows().addItem(listItems[0].setCode(3, (short) 30, true));
                        }
                        if (MainController.screenManager.containsItem(controller.textField))
                        {
                            controller.client.getOptionRows().addItem(listItems[1].setCode(39, (short) 26, true));
                        }
                        break;
                    // States 22, 28 and 29 always show the same rows.
                    case 22:
                        controller.client.getOptionRows().addItem(listItems[2].setCode(8, (short) 45, true));
                        controller.client.getOptionRows().addItem(listItems[4].setCode(1, (short) 3, true));
                        controller.client.getOptionRows().addItem(listItems[5].setCode(6, (short) 10, true));
                        break;
                    case 28:
                        controller.client.getOptionRows().addItem(listItems[0].setCode(8, (short) 45, true));
                        controller.client.getOptionRows().addItem(listItems[1].setCode(39, (short) 26, true));
                        controller.client.getOptionRows().addItem(listItems[3].setCode(1, (short) 3, true));
                        controller.client.getOptionRows().addItem(listItems[4].setCode(6, (short) 10, true));
                        break;
                    case 29:
                        controller.client.getOptionRows().addItem(listItems[1].setCode(40, (short) 23, enabled));
                        controller.client.getOptionRows().addItem(listItems[2].setCode(18, (short) 212, enabled));
                        controller.client.getOptionRows().addItem(listItems[3].setCode(75, (short) 213, true));
                        break;
                    // States without a case get no state rows, but the popup can still show a
                    // code-68 or code-72 row.
                    default:
                        break;
                }

                // a list with a selected link gets an open-link option
                if (source instanceof ScrollableList && ((ScrollableList) source).getSelectedText() != null)
                {
                    controller.client.getOptionRows()
                        .addItem(listItems[listItems.length - 1].setCode(72, (short) 66, true));
                }

                // The window is shown even when no rows were added.
                MainController.screenManager.showWindow(controller.optionsWindow);
            }
            return;
        }

        // The sub-menu window is closed before the options panel is considered, so one cancel closes only
        // the topmost of the two. State 20 is excluded, so its handler receives commands[2]
        // itself.
        if (cmd == commands[2] && controller.subMenuWindow.visible && !controller.mainScreen.visible &&
            controller.getState() != 20)
        {
            MainController.screenManager.dismissWindow(controller.subMenuWindow);
            // Dismissing the sub-menu window also clears subMenuOpen.
            if (controller.subMenuOpen)
            {
                controller.subMenuOpen = false;
            }
            return;
        }
        if (cmd == commands[2] && controller.optionsWindow.visible && !controller.mainScreen.visible &&
            controller.getState() != 20)
        {
            // Clearing both fields means handlers that read them after a cancel see no selection.
            // The next commands[0] sets them again.
            controller.optionsList.selectedItem = null;
            controller.optionsEntry = null;
            MainController.screenManager.dismissWindow(controller.optionsWindow);
            return;
        }

        // open the link selected in the current list
        if (cmd == commands[36] ||
            (cmd == commands[3] && selectedItem != null && selectedItem.code == 72))
        {
            // This applies only when the selected widget is a ScrollableList. The popup is
            // dismissed first. There is no return, so the command also reaches the state handler
            // below.
            if (MainController.screenManager.getSelectedItem() instanceof ScrollableList)
            {
                MainController.screenManager.dismissWindow(controller.optionsWindow);
                // Reads the text again from the screen manager's current selection, after the
                // window has been dismissed.
                String stringURL = ((ScrollableList) MainController.screenManager.getSelectedItem()).getSelectedText();
                try
                {
                    MainMIDlet.instance.platformRequest(webAddress(stringURL));
                }
                catch (ConnectionNotFoundException err)
                {
                    err.printStackTrace();
                }
            }
        }
        // Only these two commands stamp the time on the dispatch path, so the 500 ms guard applies
        // to the press that follows them.
        if (cmd == commands[16])
        {
            lastCommandTime = System.currentTimeMillis();
        }
        else if (cmd == commands[11])
        {
            lastCommandTime = System.currentTimeMillis();
        }
        // The check looks only at the row's code, so any command that gets this far with a code-74
        // row highlighted opens the status menu before dispatch.
        if (selectedItem != null && selectedItem.code == 74)
        {
            controller.showStatusMenu();
        }

        // pass the command to the handler of the current state
        dispatchCommand(cmd, selectedItem, controller.getState());
    }

    /**
     * Calls the controller's handler for the given state. States 0 and 9, and any state above 29,
     * hit the default and are dropped. Handlers for states 3, 6, 7, 8, 10, 12, 15 to 18 and 23 to
     * 27 get only the command. The others also get the selected popup row, which may be null.
     */
    protected final void dispatchCommand(Command cmd, MenuItem rootMenu, int state)
    {
        switch (state)
        {
            case 1:
                controller.onState1Command(cmd, rootMenu);
                return;
            case 2:
                controller.onState2Command(cmd, rootMenu);
                return;
            case 3:
                controller.onState3Command(cmd);
                return;
            case 4:
                controller.onState4Command(cmd, rootMenu);
                return;
            case 5:
                controller.onState5Command(cmd, rootMenu);
                return;
            case 6:
                controller.onState6Command(cmd);
                return;
            case 7:
                controller.onState7Command(cmd);
                return;
            case 8:
                controller.onState8Command(cmd);
                return;
            case 10:
                controller.onState10Command(cmd);
                return;
            case 11:
                controller.onState11Command(cmd, rootMenu);
                return;
            case 12:
                controller.onState12Command(cmd);
                return;
            case 13:
                controller.onState13Command(cmd, rootMenu);
                return;
            case 14:
                controller.onState14Command(cmd, rootMenu);
                return;
            case 15:
                controller.onState15Command(cmd);
                return;
            case 16:
                controller.onState16Command(cmd);
                return;
            case 17:
                controller.onState17Command(cmd);
                return;
            case 18:
                controller.onState18Command(cmd);
                return;
            case 19:
                controller.onState19Command(cmd, rootMenu);
                return;
            case 20:
                controller.onState20Command(cmd, rootMenu);
                return;
            case 21:
                controller.onState21Command(cmd, rootMenu);
                return;
            case 22:
                controller.onState22Command(cmd, rootMenu);
                return;
            case 23:
                controller.onState23Command(cmd);
                return;
            case 24:
                controller.onState24Command(cmd);
                return;
            case 25:
                controller.onState25Command(cmd);
                return;
            case 26:
                controller.onState26Command(cmd);
                return;
            case 27:
                controller.onState27Command(cmd);
                return;
            case 28:
                controller.onState28Command(cmd, rootMenu);
                return;
            case 29:
                controller.onState29Command(cmd, rootMenu);
                // break, like return, ends the method here, since nothing follows the switch.
                break;
            default:
                break;
        }
    }

    /**
     * Web addresses are shown without their scheme; the browser request needs it.
     */
    private static String webAddress(String url)
    {
        return url.startsWith("http://") ? url : "http://" + url;
    }

    /**
     * Handles widget events. While the main screen is visible, events go to onState2Event when the
     * dialog flags are 2 and to handleEvent otherwise. In that case the link handling and state
     * routing below are skipped.
     */
    public final void handleEvent(Binding id)
    {
        if (controller.mainScreen.visible)
        {
            switch (controller.dialogPopup.flags)
            {
                case 2:
                    controller.onState2Event(id);
                    return;
                default:
                    controller.handleEvent(id);
                    return;
            }
        }

        // Index 0 on a list opens its selected text in the browser. Index 4 refreshes the soft
        // keys. In both cases the event still goes on to the state switch.
        if (id.widget instanceof ScrollableList && id.index == 0)
        {
            // The text comes from the screen manager's current selection, not from id.widget.
            String target = ((ScrollableList) MainController.screenManager.getSelectedItem()).getSelectedText();
            try
            {
                MainMIDlet.instance.platformRequest(webAddress(target));
            }
            catch (ConnectionNotFoundException err)
            {
            }
        }
        else if (id.widget instanceof ScrollableList && id.index == 4)
        {
            fillCommandList();
        }

        // States 3 and 11 are listed only so their events stop here. Any state without a case,
        // including 23 after its handler, just leaves the switch.
        switch (controller.getState())
        {
            case 1:
                controller.onState1Event(id);
                return;
            case 2:
                controller.onState2Event(id);
                return;
            case 3:
                return;
            case 6:
                controller.onState6Event(id);
                return;
            case 11:
                return;
            case 12:
                controller.onState12Event(id);
                return;
            case 13:
                controller.onState13Event(id);
                return;
            case 17:
                controller.onState17Event(id);
                return;
            case 19:
                controller.onState19Event(id);
                return;
            case 21:
                controller.onState21Event(id);
                return;
            case 22:
                controller.onState22Event(id);
                return;
            case 23:
                controller.onState23Event(id);
                break;
            case 26:
                controller.onState26Event(id);
                return;
            default:
                break;
        }
    }

    /**
     * Synchronized on this object, so two refreshes on different threads cannot mix their entries
     * in the shared list. Every break fill skips the kind-specific commands and the trailing
     * commands[0]. A plain break (state 19, or state 11 with no current element) falls through to
     * that section.
     */
    protected final synchronized void fillCommandList()
    {
        commandList.removeAllElements();

        fill:
        {
            // A window with content kind 1 takes its commands from the dialog popup in left,
            // right, centre order, skipping nulls. Example: only a right command gives one entry,
            // which gets null padding below.
            AnchoredView panel = MainController.screenManager.getActiveWindow();
            if (panel != null && panel.contentKind == 1)
            {
                if (controller.dialogPopup.leftCommand != null)
                {
                    commandList.addElement(controller.dialogPopup.leftCommand);
                }
                if (controller.dialogPopup.rightCommand != null)
                {
                    commandList.addElement(controller.dialogPopup.rightCommand);
                }
                if (controller.dialogPopup.centerCommand != null)
                {
                    commandList.addElement(controller.dialogPopup.centerCommand);
                }
                break fill;
            }
            // Content kind 2 gets commands[3] first and the cancel commands[2] second, so the swap
            // below leaves them as they are.
            if (panel != null && panel.contentKind == 2)
            {
                commandList.addElement(commands[3]);
                commandList.addElement(commands[2]);
                break fill;
            }

            // The widget-specific command goes into the list before any state command, so it
            // starts at the head. A DetailRow gets commands[26], which is of type CANCEL, unless
            // the options popup is open or the state is 1.
            Widget screen = MainController.screenManager.getSelectedItem();
            if (screen instanceof DetailRow)
            {
                if (!controller.optionsWindow.visible && controller.getState() != 1)
                {
                    commandList.addElement(commands[26]);
                }
            }
            else if (screen instanceof ScrollableList && ((ScrollableList) screen).getSelectedText() != null)
            {
                commandList.addElement(commands[36]);
            }

            // add commands according to state
            switch (controller.getState())
            {
                case 1:
                    commandList.addElement(commands[0]);
                    commandList.addElement(commands[2]);
                    break fill;
                case 2:
                {
                    ServerEntry entry = null;
                    Item selected;
                    // entry is set only when contacts exist and the highlighted entry is a
                    // ServerEntry.
                    if (controller.client.state.contacts.items.size() > 0 &&
                        (selected = controller.itemList.getSelectedEntry()) instanceof ServerEntry)
                    {
                        entry = (ServerEntry) selected;
                    }
                    boolean inputActive;
                    if ((inputActive = MainController.screenManager.containsItem(controller.textField)) &&
                        controller.textField.getLength() != 0)
                    {
                        // Besides choosing commands, this refresh sets the text field's alignment
                        // to 8 when the field is on screen and non-empty.
                        controller.textField.setAlignment(8);
                    }
                    if (controller.itemList.source.size() > 0 && (inputActive || !inputActive) && entry != null)
                    {
                        if (entry.status != 9 && entry.status != 11)
                        {
                            // With filter 0 and call mode 0, commands[44] is added when the entry
                            // is inactive and enabled is set. With filter 0 otherwise,
                            // commands[28] is added if the entry is inactive or any items are
                            // active. With a non-zero filter, only the commands[44] rule applies.
                            if (controller.client.getFilter() == 0)
                            {
                                if (controller.getCallMode() == 0 && (!entry.isActive() || !enabled))
                                {
                                    if (!entry.isActive() && enabled)
                                    {
                                        commandList.addElement(commands[44]);
                                    }
                                }
                                else if (!entry.isActive() || controller.hasActiveItems() > 0)
                                {
                                    commandList.addElement(commands[28]);
                                }
                            }
                            else if (!entry.isActive() && enabled)
                            {
                                commandList.addElement(commands[44]);
                            }
                        }
                    }
                    // commands[28] and commands[44] are of type CANCEL, so the swap at the end
                    // moves them to the second key. Example: [28, 0] becomes [0, 28].
                    commandList.addElement(commands[0]);
                    break fill;
                }
                case 3:
                    commandList.addElement(commands[11]);
                    break fill;
                case 4:
                    commandList.addElement(commands[0]);
                    if (enabled)
                    {
                        commandList.addElement(commands[28]);
                    }
                    break fill;
                case 5:
                    commandList.addElement(commands[14]);
                    commandList.addElement(commands[15]);
                    break fill;
                case 6:
                    // On a DetailRow the cancel command is replaced by the back and OK pair.
                    // commands[11] is of type BACK, so the swap turns [11, 3] into [3, 11].
                    if (screen instanceof DetailRow)
                    {
                        commandList.removeElement(commands[26]);
                        commandList.addElement(commands[11]);
                        commandList.addElement(commands[3]);
                        break fill;
                    }
                    commandList.addElement(commands[0]);
                    break fill;
                case 7:
                    commandList.addElement(commands[45]);
                    commandList.addElement(commands[2]);
                    break fill;
                case 10:
                    commandList.addElement(commands[2]);
                    commandList.addElement(commands[19]);
                    break fill;
                case 11:
                {
                    ElementNode active;
                    // With no current element, this falls through to the kind-specific section
                    // instead of leaving the block.
                    if ((active = controller.client.getCurrent()) != null)
                    {
                        if (active.hasAttribute(controller.client.state.descriptor.firstName))
                        {
                            commandList.addElement(commands[0]);
                        }
                        commandList.addElement(commands[11]);
                        break fill;
                    }
                    break;
                }
                case 12:
                {
                    // Stops at the first ServerEntry whose selected flag is set, so commands[23]
                    // is added at most once.
                    for (int i = 0; i < controller.itemList.source.size(); i++)
                    {
                        Item item;
                        if ((item = controller.itemList.source.getItemOrNull(i)) instanceof ServerEntry &&
                            ((ServerEntry) item).selected)
                        {
                            commandList.addElement(commands[23]);
                            break;
                        }
                    }
                    // The back command appears only when no entry is marked.
                    if (!commandList.contains(commands[23]))
                    {
                        commandList.addElement(commands[11]);
                    }
                    Item selected;
                    // The second command depends on whether the highlighted entry itself is
                    // marked. Example: nothing marked and an unmarked entry highlighted gives [11,
                    // 7], which the swap turns into [7, 11].
                    if ((selected = controller.itemList.getSelectedEntry()) instanceof ServerEntry)
                    {
                        if (((ServerEntry) selected).selected)
                        {
                            commandList.addElement(commands[24]);
                        }
                        else
                        {
                            commandList.addElement(commands[7]);
                        }
                    }
                    break fill;
                }
                case 13:
                    commandList.addElement(commands[2]);
                    commandList.addElement(commands[0]);
                    break fill;
                case 14:
                    commandList.addElement(commands[11]);
                    break fill;
                case 15:
                    // An unrecognised noticeMode leaves only the entries added before the
                    // switch, possibly none.
                    switch (controller.noticeMode)
                    {
                        case 0:
                            commandList.addElement(commands[14]);
                            commandList.addElement(commands[18]);
                            break;
                        case 1:
                            commandList.addElement(commands[27]);
                            commandList.addElement(commands[30]);
                            break;
                        case 2:
                            commandList.addElement(commands[30]);
                            break;
                        case 3:
                            commandList.addElement(commands[34]);
                            break;
                        default:
                            break;
                    }
                    break fill;
                case 16:
                    commandList.addElement(commands[2]);
                    commandList.addElement(commands[19]);
                    break fill;
                case 17:
                    if (controller.itemList.getSelectedEntry() == null)
                    {
                        commandList.addElement(commands[47]);
                    }
                    else
                    {
                        // commands[47] appears when nothing is highlighted, commands[45]
                        // otherwise. The cancel commands[2] always follows.
                        commandList.addElement(commands[45]);
                    }
                    commandList.addElement(commands[2]);
                    break fill;
                case 18:
                    commandList.addElement(commands[11]);
                    break fill;
                // The only state that deliberately falls through to the kind-specific commands
                // below.
                case 19:
                    break;
                case 20:
                    commandList.addElement(commands[3]);
                    commandList.addElement(commands[2]);
                    break fill;
                case 21:
                    if (controller.itemList.getSelectedEntry() != null)
                    {
                        commandList.addElement(commands[3]);
                    }
                    commandList.addElement(commands[2]);
                    break fill;
                case 22:
                    commandList.addElement(commands[0]);
                    break fill;
                case 23:
                    commandList.addElement(commands[3]);
                    commandList.addElement(commands[2]);
                    break fill;
                case 24:
                    commandList.addElement(commands[45]);
                    commandList.addElement(commands[2]);
                    break fill;
                case 25:
                    commandList.addElement(commands[14]);
                    commandList.addElement(commands[15]);
                    break fill;
                case 26:
                    commandList.addElement(commands[17]);
                    commandList.addElement(commands[11]);
                    break fill;
                case 27:
                    commandList.addElement(commands[17]);
                    commandList.addElement(commands[11]);
                    break fill;
                case 28:
                    commandList.addElement(commands[0]);
                    commandList.addElement(commands[48]);
                    break fill;
                case 29:
                    commandList.addElement(commands[0]);
                    commandList.addElement(commands[2]);
                    break fill;
                // Unlisted states keep only the widget-specific command, if any.
                default:
                    break fill;
            }

            // commands depending on the kind of the selected entry
            Item selected;
            // Reached only in state 19 and in state 11 without a current element.
            if ((selected = controller.itemList.getSelectedEntry()) != null)
            {
                // An ElementNode or EmptyEntry adds its command only when enabled is set. A
                // ContactEntry always adds commands[21]. Any other kind adds nothing.
                if (selected instanceof ElementNode && enabled)
                {
                    commandList.addElement(commands[16]);
                }
                else if (selected instanceof EmptyEntry && enabled)
                {
                    commandList.addElement(commands[41]);
                }
                else if (selected instanceof ContactEntry)
                {
                    commandList.addElement(commands[21]);
                }
            }
            // Always ends the list reached by this path, after any widget-specific and
            // kind-specific commands.
            commandList.addElement(commands[0]);
        }
        // two soft keys are always set
        if (commandList.size() == 1)
        {
            // The null partner lets the swap below move a lone cancel, back or exit command to the
            // second key. Example: a DetailRow in an unlisted state gives [26], then [26, null],
            // then [null, 26]. An empty list stays empty, and both keys become null.
            commandList.addElement(null);
        }
        // move a cancel, back or exit command to the second soft key
        Command cancel;
        if (commandList.size() > 1 &&
            (cancel = (Command) commandList.elementAt(0)) != null &&
            (cancel.getCommandType() == Command.CANCEL ||
             cancel.getCommandType() == Command.BACK ||
             cancel.getCommandType() == Command.EXIT))
        {
            // Only the head is checked. A second cancel-type command is not inspected, so two
            // cancel-type commands simply trade places. Example: state 13 gives [2, 0], which
            // becomes [0, 2].
            commandList.setElementAt(commandList.elementAt(1), 0);
            commandList.setElementAt(cancel, 1);
        }
        // Only the first two entries become soft keys. Any later entries stay in the list and
        // still count for hasCommand.
        MainController.screenManager.setSoftKeys(commandList.size() > 0 ? (Command) commandList.elementAt(0) : null,
                commandList.size() > 1 ? (Command) commandList.elementAt(1) : null);
    }

    /**
     * Answers from the list built by the most recent fillCommandList, including entries beyond the
     * two soft keys.
     */
    protected final boolean hasCommand(Command x)
    {
        return commandList.contains(x);
    }

    protected final void setCustomLabel(String label)
    {
        // The slot gets a new Command object, so code holding the old one, such as a soft key
        // already shown, no longer matches it by ==. The change shows once the next
        // fillCommandList or screen update uses the slot.
        commands[customIndex] = new Command(label, Command.OK, 1);
    }

    public final void setEnabled(boolean status)
    {
        // Does not refresh anything. Popups and soft keys pick up the new value the next time they
        // are built.
        enabled = status;
    }

    public final void setSecondaryLabel(String label)
    {
        // Replaces commands[38] with a new OK command, with the same identity effect as
        // setCustomLabel. The next initCommands puts the localized label back.
        commands[38] = new Command(label, Command.OK, 1);
    }
}
