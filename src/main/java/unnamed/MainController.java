/*
 * Builds the client model, the scrolling canvas and the three popup windows, then drives every
 * screen of the application from a fixed-size stack of state numbers. Each push or pop calls
 * buildScreen, which clears the canvas and adds the header and that state's widgets, reusing
 * shared widgets such as itemList, textField, card and the fields array. Keys arrive in
 * handleKeyPress and go first to an open popup, then to the selected widget, and only then to page
 * switching or scrolling. Soft-key commands and widget events reach the onStateNCommand and
 * onStateNEvent handler of the current state. Client and SessionCore call the public callbacks
 * further down, which either repaint the current screen or show a dialog whose meaning is kept in
 * dialogKind.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.content.Registry;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * The application controller: builds the model and the canvas, keeps the stack of UI states,
 * builds each state's screen, handles keys and commands, and receives the callbacks of Client and
 * SessionCore. Callbacks from network threads show their dialogs through FlushTask (progress) and
 * StoreTask (notices), so they never wait on the UI thread.
 */
public final class MainController
{
    /**
     * Static so that the static refreshMenu can lock on it; it is created in the constructor and
     * never replaced.
     */
    public static ScrollListCanvas screenManager;
    public static Client client;
    /**
     * Stays null until the constructor builds it after the strings and the canvas, which is why
     * refreshMenu tests for null.
     */
    private static CommandMenu menu;
    private static LocalizedText strings;
    /**
     * Set while a tel: call started by callNumber runs, so the trip to the dialer does not change
     * the presence or disconnect. Cleared by the next key press.
     */
    private static boolean locked;

    // purposes of the dialog shown in mainScreen
    private static final int NOTICE = 0;
    private static final int SIGN_IN = 1;
    private static final int EXIT = 2;
    private static final int SEARCH = 3;
    private static final int WAIT = 4;

    /**
     * The three main pages, in the order LEFT to RIGHT switches between them.
     */
    private static final byte[] pages = { 2, 19, 4 };

    /**
     * The MIDlet's display, passed to every text field so it can open its native input box.
     */
    public Display display;
    /**
     * Three popups pushed onto the canvas once in the constructor and afterwards only shown or
     * dismissed: the status and sub-menu popup, the Options popup, and the centred dialog.
     */
    public AnchoredView subMenuWindow;
    public AnchoredView optionsWindow;
    public AnchoredView mainScreen;
    /**
     * The lists inside the sub-menu and Options popups; subMenuList is rebound to the shared rows
     * from client.getMenuRows each time a sub-menu opens.
     */
    public ProgressBar subMenuList;
    public ProgressBar optionsList;
    /**
     * One scroll list shared by every list state (2, 12, 13, 17, 19, 21, 23); each buildScreen
     * hands it that state's data and painter.
     */
    public ScrollPanel itemList;
    public ItemPainter menuPainter;
    /**
     * Single-line field reused by states 2, 4, 6, 7, 11, 21 and 24; buildScreen reopens it with
     * that state's label and input constraint.
     */
    public TextInputScreen textField;
    public ListPopup dialogPopup;
    public SearchResult searchResult;
    /**
     * The entry the Options popup was opened for; selectedContact returns it whenever a command
     * comes with a menu row, instead of the list's selection.
     */
    public Item optionsEntry;
    /**
     * The contact shown on the state 14 card when it was not opened from the search results; set
     * by showContactDetails.
     */
    public ServerEntry currentEntry;
    public boolean subMenuOpen;
    /**
     * Read by onState15Command: 1 for the optional upgrade, whose continue key resumes the
     * sign-in, 3 for the forced one.
     */
    public int noticeMode;

    private MIDlet midlet;
    /**
     * Repaints the canvas and parks after an idle timeout; many paths set the timeout back to
     * 30000 ms so changes keep being painted.
     */
    private RefreshThread refreshThread;
    /**
     * The title row added at the top of each screen; sign-in and unread marks are set on it from
     * callbacks.
     */
    private ListRow header;
    /**
     * State numbers with depth as the count of used slots; pushState keeps depth at most 32 by
     * overwriting the top once the array is full.
     */
    private byte[] stack = new byte[32];
    private int depth = 0;
    /**
     * The purpose of the dialog last set up; handleCommand reads it to decide what a dialog key
     * does.
     */
    private int dialogKind = NOTICE;

    // form widgets and painters
    private TextInputScreen[] fields = new TextInputScreen[5];
    /**
     * Button rows reused by the sign-in (state 1), search (6) and start (22) screens;
     * onState22Event tells the two start buttons apart by identity.
     */
    private DetailRow button = new DetailRow();
    private DetailRow secondButton = new DetailRow();
    /**
     * Shared by the contact list (state 2) and the member list (13); pickPainter draws the invite
     * list (12) with spacing 1.
     */
    private ItemRenderer contactPainter = new ItemRenderer();
    private ItemRenderer pickPainter = new ItemRenderer();
    /**
     * Paints the rows of the own-status menu opened for state 20.
     */
    private ItemRow statusPainter = new ItemRow();
    /**
     * Draws phone-book names in state 21 and single numbers in state 23.
     */
    private TextRowRenderer rowPainter = new TextRowRenderer();
    /**
     * The conversation view of state 11 and its scroll bar; openConversation binds it before the
     * state is pushed.
     */
    private ItemListView chatView = new ItemListView();
    private ScrollBar chatBar = new ScrollBar();
    /**
     * One card widget for the contact card (14, mode 1), the upgrade notice (15, mode 2) and the
     * contact request (29, mode 2).
     */
    private PopupMenu card = new PopupMenu();
    /**
     * The language and autostart choosers of the settings screen, state 26.
     */
    private OptionSelector languageSelector = new OptionSelector();
    private OptionSelector autostartSelector = new OptionSelector();
    /**
     * The autostart setting as last saved; it starts as the PushRegistry tells it.
     */
    private boolean autostart = isAutostart();
    /**
     * Registered with the content handler registry in the constructor; a failed registration
     * leaves it unregistered.
     */
    private ContentRequestHandler contentHandler;

    // screen data kept between states
    private String dialText = "";
    /**
     * The user name a contact request goes to; states 13 and 14 set it before pushing the request
     * form, state 24.
     */
    private String requestTarget;
    /**
     * The request shown by state 29 and removed from the queue when it is answered there.
     */
    private ContactEntry request;
    /**
     * The phone-book entry with more than one number; state 23 lists its numbers.
     */
    private TextItem pickedItem;
    /**
     * Rebuilt from the phone book each time state 21 is built; textChanged filters it by prefix.
     */
    private SortedItemList phoneBook;
    /**
     * Text and address of the upgrade notice, kept so state 15 can be rebuilt after a Back.
     */
    private String upgradeText;
    private String upgradeUrl;

    public MainController(MIDlet midlet)
    {
        // The order below matters: client.state and client.core must exist before anything reads
        // them, and the strings must be loaded before the menu reads its labels.
        this.midlet = midlet;
        display = Display.getDisplay(midlet);

        client = new Client(this);
        client.state = new ClientState();
        client.core = new SessionCore(client, this);

        // initCommands reads the labels, so the strings must be loaded before the menu is built.
        // BackgroundTask loads the stored language; none stored means en-GB.
        strings = new LocalizedText();
        // An empty stored language is replaced by en-GB before the loader thread reads it.
        if (client.getLanguage().length() == 0)
        {
            client.setLanguage("en-GB");
        }
        // The loader runs on its own thread, but join makes the constructor wait for it; an
        // interrupt only ends the wait early.
        BackgroundTask loader = new BackgroundTask(this);
        loader.start();
        try
        {
            loader.join();
        }
        catch (InterruptedException e)
        {
        }
        LocalizedText.initLanguageNames();

        // Canvas set-up comes before the menu and the windows, since both register with the
        // canvas.
        screenManager = new ScrollListCanvas();
        screenManager.setController(this);
        // the list gets the height between the header and the soft key bar
        screenManager.setFullHeight(false);
        // The refresher repaints the canvas and is stopped by exitApp and stopRefresh.
        refreshThread = new RefreshThread(screenManager);
        refreshThread.start();

        // Widget events are routed to the command menu, which dispatches them to the state
        // handlers.
        menu = new CommandMenu(this);
        menu.initCommands();
        Widget.setEventSink(menu);

        header = new ListRow();
        itemList = new ScrollPanel();
        // The scroll bar is given to the list before any setData call uses it.
        itemList.scrollbar = new ScrollBar();
        // the soft keys of state 2 read the list before its screen is built (closeMenus)
        itemList.setData(client.state.contacts, contactPainter);
        itemList.press();
        textField = new TextInputScreen();
        dialogPopup = new ListPopup();
        optionsList = new ProgressBar();
        subMenuList = new ProgressBar();
        menuPainter = new MenuItemRenderer();
        // The five form fields shared by the sign-in, add-number, profile and create-account
        // screens.
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = new TextInputScreen();
        }
        pickPainter.setSpacing(1);
        chatView.press();

        // The second argument is the z-order; the dialog must cover both popups.
        optionsWindow = new AnchoredView(optionsList, (byte) 1, Graphics.BOTTOM | Graphics.LEFT, 0, 0, false);
        subMenuWindow = new AnchoredView(subMenuList, (byte) 2, Graphics.BOTTOM | Graphics.RIGHT, 0, 0, false);
        mainScreen = new AnchoredView(dialogPopup, (byte) 3, Graphics.HCENTER | Graphics.VCENTER, 0, 0, false);
        screenManager.pushWindow(optionsWindow);
        screenManager.pushWindow(subMenuWindow);
        screenManager.pushWindow(mainScreen);

        // The session core starts only after the UI objects its callbacks use exist.
        client.core.start();

        try
        {
            // Without a phone book the list stays null and readPhoneBook returns an empty list;
            // every failure here is ignored.
            ContactStore.contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        }
        catch (Exception e)
        {
        }

        contentHandler = new ContentRequestHandler();
        try
        {
            // Sets this class's content listener; any failure, such as no registered handler, is
            // ignored.
            Registry.getServer(midlet.getClass().getName()).setListener(contentHandler);
        }
        catch (Exception e)
        {
        }

        // The sign-in form is built before the canvas is shown, so the first frame already has it.
        showSignIn();
        display.setCurrent(screenManager);
        // With a stored session the form is filled and submitted at once; signIn does nothing if
        // either field is empty.
        if (client.hasSession())
        {
            // the stored credentials sign in at once; the stored label is the user name
            fields[0].setText(client.getName());
            fields[1].setText(client.readSecret());
            signIn();
        }
    }

    // ---------------------------------------------------------------------------------------
    // statics used by the other classes

    public static MIDlet getMidlet(MainController owner)
    {
        // Static accessor that takes the instance, for callers that hold a reference to it.
        return owner.midlet;
    }

    public static LocalizedText getStrings()
    {
        return strings;
    }

    public static boolean isLocked()
    {
        return locked;
    }

    /**
     * Rebuilds the soft keys. The canvas calls it from its own paths, also before the menu exists.
     */
    public static void refreshMenu()
    {
        if (menu != null)
        {
            // the canvas calls in holding its own lock: take it before the menu's here too
            synchronized (screenManager)
            {
                // fillCommandList rebuilds the soft keys from getState and the widgets; called
                // after every screen change and many widget events.
                menu.fillCommandList();
            }
        }
    }

    private Command cmd(int index)
    {
        // Thin shortcut: commands are compared by identity against these indices throughout the
        // handlers.
        return menu.getCommand(index);
    }

    // ---------------------------------------------------------------------------------------
    // state stack and screens

    public int getState()
    {
        // Returns 0 when the stack is empty; for the stack [22, 1] it returns 1.
        int d = depth;
        return d > 0 ? stack[d - 1] : 0;
    }

    public int peekState(int n)
    {
        // n counts down from the top: for [17, 14], peekState(0) is 14 and peekState(1) is 17;
        // positions below the bottom give 0.
        int d = depth - 1 - n;
        return d >= 0 ? stack[d] : 0;
    }

    /**
     * keep pushes the state, so Back returns to the current one; otherwise the state replaces the
     * top (page switches).
     */
    public void pushState(byte state, boolean keep)
    {
        // Dropping the top first makes the new state take its place, so Back after a page switch
        // does not walk through the other pages.
        if (!keep && depth > 0)
        {
            depth--;
        }
        // On a full stack the top entry is overwritten: with depth 32 a push lowers depth to 31,
        // stores at slot 31 and ends at 32 again.
        if (depth == stack.length)
        {
            depth--;
        }
        stack[depth++] = state;
        buildScreen(state);
    }

    private void popState()
    {
        // The bottom state is never popped; with one state left, Back rebuilds that same state.
        if (depth > 1)
        {
            depth--;
        }
        buildScreen(getState());
    }

    private void resetState(byte state)
    {
        // Clears the whole history and shows the state as the only entry.
        depth = 0;
        pushState(state, true);
    }

    /**
     * The sign-in form over the start page 22, so the form's Cancel leads to "Create account".
     */
    private void showSignIn()
    {
        // Stores 22 without building it, so only the form (state 1) is built; the stack ends as
        // [22, 1].
        depth = 0;
        stack[depth++] = 22;
        pushState((byte) 1, true);
    }

    public void updateState()
    {
    }

    private void addHeader(int label)
    {
        // Without a sign-in the icon and subtitle keep whatever they last held.
        boolean signedIn = client.isSignedIn();
        if (signedIn)
        {
            header.defaultIcon = client.state.descriptor.status;
            header.subtitle = client.state.descriptor.getDisplayName();
        }
        int left = -1;
        int right = -1;
        // The arrow images are not drawn; any loaded image marks a page on that side.
        for (int i = 0; i < pages.length; i++)
        {
            // For state 19 (index 1) both sides get 52; for state 2 (index 0) only the right;
            // states that are not pages get -1 on both sides.
            if (pages[i] == getState())
            {
                left = i > 0 ? 52 : -1;
                right = i < pages.length - 1 ? 52 : -1;
            }
        }
        // The last argument is 1 when signed in and 2 otherwise.
        header.setContent(label, left, right, signedIn ? 1 : 2);
        screenManager.addItem(header);
    }

    private void buildScreen(int state)
    {
        // A screen change counts as activity, so the refresher keeps painting for another 30 s.
        refreshThread.setIdleTimeout(30000);
        // State 20 is a popup over the current page, so the canvas items are not cleared and the
        // page stays visible under it.
        if (state == 20)
        {
            // the own-status menu opens over the current page
            openStatusMenu();
            return;
        }
        // Menus are closed before the items are cleared, so no popup stays open over a screen it
        // no longer belongs to.
        closeMenus();
        screenManager.clearItems();
        // only the contact list has a text for an empty list
        itemList.emptyTextKey = -1;
        // The widget to select once the items are added; the states that show only a header leave
        // it null.
        Widget focus = null;
        switch (state)
        {
            case 1:
                addHeader(-1);
                // Field 0 takes the user name, field 1 the password; hasInputs needs both
                // non-empty before signIn submits them.
                fields[0].open((short) 6, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                fields[1].configure((short) 7, null, TextField.PASSWORD, (short) -1, false, 0, true, display, menu, cmd(39), cmd(51), (short) -1);
                button.setData((short) -1, (short) 5, (short) -1, (byte) 1);
                screenManager.addItem(fields[0]);
                screenManager.addItem(fields[1]);
                screenManager.addItem(button);
                focus = fields[0];
                break;
            case 2:
                addHeader(27);
                textField.openDefault((short) -1, TextField.ANY, (short) 128, false, display, menu, cmd(39), cmd(51));
                // the field starts empty, so every contact the filter lets through is shown
                client.state.contacts.update(client.getOrder(), client.getFilter(), "");
                // The list's data is set again on every build of the page.
                itemList.setData(client.state.contacts, contactPainter);
                itemList.emptyTextKey = 125;
                screenManager.addItem(textField);
                screenManager.addItem(itemList);
                focus = itemList;
                break;
            case 3:
                addHeader(3);
                // A new widget is built each time the page is shown.
                focus = new ScrollableList((short) 108);
                screenManager.addItem(focus);
                break;
            case 4:
                addHeader(13);
                textField.openForced((short) 16, TextField.PHONENUMBER, (short) 128, false, true, display, menu, cmd(39), cmd(51), (short) 228);
                // dialText keeps the number across rebuilds, including the number picked from the
                // phone book in states 21 and 23.
                textField.setText(dialText);
                screenManager.addItem(textField);
                focus = textField;
                break;
            case 6:
                addHeader(-1);
                // The search text; both the button event and the OK command lead to search, which
                // ignores an empty field.
                textField.open((short) 34, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                button.setData((short) -1, (short) 36, (short) -1, (byte) 1);
                screenManager.addItem(textField);
                screenManager.addItem(button);
                focus = textField;
                break;
            case 7:
                addHeader(-1);
                // onState7Command reads this field and fields[0] when the number is saved.
                textField.open((short) 16, TextField.PHONENUMBER, false, display, menu, cmd(39), cmd(51), -1);
                textField.setText(dialText);
                // the name the number is listed under
                fields[0].open((short) 160, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                screenManager.addItem(textField);
                screenManager.addItem(fields[0]);
                focus = textField;
                break;
            case 11:
            {
                addHeader(-1);
                // With no current conversation only the message line is shown.
                ElementNode current = client.getCurrent();
                if (current != null)
                {
                    header.setText(current.getName());
                    chatView.bind(current, chatBar);
                    screenManager.addItem(chatView);
                    // layout() waits until the canvas has sized the view, so it runs on its own
                    // thread.
                    new Thread()
                    {
                        public void run()
                        {
                            chatView.layout();
                            // the canvas skipped the view while it was laid out
                            refreshConversation(false);
                        }
                    }.start();
                }
                // The message line; code 40 in onState11Command sends its text and clears it.
                textField.open((short) -1, Integer.MIN_VALUE, false, display, menu, cmd(39), cmd(51), -1);
                screenManager.addItem(textField);
                focus = textField;
                break;
            }
            case 12:
            case 13:
            {
                addHeader(state == 12 ? 61 : 62);
                // A fresh list each build, so it reflects the contacts and members as they are
                // now.
                EntryList list = new EntryList();
                ElementNode current = client.getCurrent();
                if (state == 12)
                {
                    // contacts not yet in the conversation
                    Vector contacts = client.state.contacts.items;
                    for (int i = 0; i < contacts.size(); i++)
                    {
                        // Both lists hold the contact book's own ServerEntry objects, so a mark
                        // set in state 12 is set on the contact itself until clearMarks.
                        ServerEntry entry = (ServerEntry) contacts.elementAt(i);
                        if (!current.hasAttribute(entry.label))
                        {
                            list.items.addElement(entry);
                        }
                    }
                    itemList.setData(list, pickPainter);
                }
                else
                {
                    // the members; those who are not contacts get a placeholder entry
                    for (Enumeration keys = current.attributeKeys(); keys.hasMoreElements();)
                    {
                        String key = (String) keys.nextElement();
                        if (key.equals(client.getSelfName()))
                        {
                            continue;
                        }
                        // Members are matched by label; the placeholder keeps the member's key so
                        // the row can still be shown and called.
                        ServerEntry entry = client.state.contacts.findByLabel(key);
                        list.items.addElement(entry != null ? entry : new ServerEntry(-1, -12, key, null));
                    }
                    itemList.setData(list, contactPainter);
                }
                screenManager.addItem(itemList);
                focus = itemList;
                break;
            }
            case 14:
                addHeader(-1);
                // A card pushed from the result list (state 17) shows the search result; any other
                // card shows currentEntry.
                if (peekState(1) == 17 && searchResult != null)
                {
                    fillCard(searchResult.label, (short) 51, "", "", searchResult.hint, "", "", "", searchResult.value);
                }
                else if (currentEntry != null)
                {
                    Profile p = currentEntry.details;
                    // A count of zero or less shows an empty row rather than 0.
                    fillCard(currentEntry.label, LocalizedText.statusTextId((short) currentEntry.status), p.website,
                            p.count > 0 ? String.valueOf(p.count) : "", p.street, p.phone, p.fax, p.email, p.getDisplayName());
                }
                card.mode = 1;
                screenManager.addItem(card);
                focus = card;
                break;
            case 15:
                // full-screen notice without header; the soft keys come from noticeMode
                card.mode = 2;
                card.title = "";
                // the text box below the picture shows long text whole, and scrolls
                card.text = "";
                card.listText = text(upgradeText) + "\n" + text(upgradeUrl);
                screenManager.addItem(card);
                focus = card;
                break;
            case 17:
                addHeader(-1);
                // A new thumbnail painter on each build.
                itemList.setData(client.getSearchResults(), new ThumbnailRenderer());
                screenManager.addItem(itemList);
                focus = itemList;
                break;
            case 19:
                addHeader(28);
                itemList.setData(client.getConversations().listener, new ChoiceRenderer());
                screenManager.addItem(itemList);
                focus = itemList;
                break;
            case 21:
                addHeader(148);
                // The phone book is read anew on each build of the picker.
                readPhoneBook();
                textField.open((short) -1, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                itemList.setData(phoneBook, rowPainter);
                screenManager.addItem(textField);
                screenManager.addItem(itemList);
                focus = itemList;
                break;
            case 22:
                addHeader(-1);
                // The two start choices; openStartChoice sends button to the sign-in form (1) and
                // secondButton to the new-account form (28).
                button.setData((short) -1, (short) 5, (short) -1, (byte) 1);
                secondButton.setData((short) -1, (short) 15, (short) -1, (byte) 1);
                screenManager.addItem(button);
                screenManager.addItem(secondButton);
                focus = button;
                break;
            case 23:
            {
                addHeader(148);
                SortedItemList numbers = new SortedItemList();
                // Each number of the picked entry becomes a row of its own, which pickListedNumber
                // reads back from its text.
                for (int i = 0; i < pickedItem.options.length; i++)
                {
                    TextItem number = new TextItem();
                    number.text = pickedItem.options[i];
                    numbers.add(number);
                }
                itemList.setData(numbers, rowPainter);
                screenManager.addItem(itemList);
                focus = itemList;
                break;
            }
            case 24:
                addHeader(-1);
                textField.open((short) 40, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                // The request message starts with the same default text that resendRequest sends.
                textField.setText(LocalizedText.getString((short) 158));
                screenManager.addItem(textField);
                focus = textField;
                break;
            case 26:
                addHeader(45);
                // Language rows are labelled by name and identified by code, so the current code
                // selects the current language.
                languageSelector.setLabeledItems((short) 46, LocalizedText.languageNames, LocalizedText.languageCodes, 0, 0);
                languageSelector.selectByLabel(LocalizedText.getLanguageCode());
                // Yes and No carry the bytes 1 and 0, which onState26Command compares with
                // autostart.
                autostartSelector.setCodedItems((short) 117, LocalizedText.yesNoIds, new byte[] { 1, 0 }, 0, 0);
                autostartSelector.selectByValue(autostart ? (byte) 1 : (byte) 0);
                screenManager.addItem(languageSelector);
                screenManager.addItem(autostartSelector);
                focus = languageSelector;
                break;
            case 27:
                addHeader(-1);
                fields[0].open((short) 75, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                fields[1].open((short) 162, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                fields[2].open((short) 263, TextField.EMAILADDR, false, display, menu, cmd(39), cmd(51), -1);
                fields[3].open((short) 262, TextField.PHONENUMBER, false, display, menu, cmd(39), cmd(51), -1);
                fields[4].open((short) 264, TextField.PHONENUMBER, false, display, menu, cmd(39), cmd(51), -1);
                // Fields 0 to 4 are nickname, website, e-mail, phone and fax; onState27Command
                // compares them in this same order.
                fillProfileFields(client.state.descriptor);
                for (int i = 0; i < 5; i++)
                {
                    screenManager.addItem(fields[i]);
                }
                focus = fields[0];
                break;
            case 28:
                addHeader(-1);
                // Field order is user name, the field labelled 75, password, e-mail: the order
                // createAccount receives them in onState28Command.
                fields[0].open((short) 6, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                fields[1].open((short) 75, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
                fields[2].configure((short) 7, null, TextField.PASSWORD, (short) -1, false, 0, true, display, menu, cmd(39), cmd(51), (short) -1);
                fields[3].open((short) 263, TextField.EMAILADDR, false, display, menu, cmd(39), cmd(51), -1);
                for (int i = 0; i < 4; i++)
                {
                    screenManager.addItem(fields[i]);
                }
                focus = fields[0];
                break;
            case 29:
                addHeader(-1);
                card.mode = 2;
                // The request card shows the requester's nickname, name and message; a null
                // message shows as empty text.
                card.title = request.nickname;
                card.text = request.getName();
                card.listText = text(request.message);
                screenManager.addItem(card);
                focus = card;
                break;
            default:
                // the other states (5, 8, 9, 10, 16, 18, 25) show only the header
                addHeader(-1);
                break;
        }
        // Selecting the focus widget lets it receive the keys; then the soft keys are rebuilt for
        // the finished screen.
        if (focus != null)
        {
            screenManager.selectItem(focus);
        }
        refreshMenu();
    }

    /**
     * The rows of the profile card are name, status, mood, birthday (yyyymmdd), city, phone,
     * mobile and e-mail; text is the line beside the picture.
     */
    private void fillCard(String title, short valueId, String subtitle, String date, String line3, String line4,
            String line5, String line6, String text)
    {
        // Every text row passes through text(), so a field the server left out shows as empty; the
        // date row is passed on as given.
        card.title = title;
        card.valueId = valueId;
        card.subtitle = text(subtitle);
        card.setDetail(date);
        card.line3 = text(line3);
        card.line4 = text(line4);
        card.line5 = text(line5);
        card.line6 = text(line6);
        card.text = text(text);
    }

    /**
     * Server fields may be absent; the card measures every string it shows.
     */
    private static String text(String s)
    {
        return s == null ? "" : s;
    }

    private void fillProfileFields(Profile p)
    {
        // The order here must match the values array in onState27Command, which sends each field's
        // text as the matching profile value.
        fields[0].setText(p.nickname);
        fields[1].setText(p.website);
        fields[2].setText(p.email);
        fields[3].setText(p.phone);
        fields[4].setText(p.fax);
    }

    /**
     * Reads the phone book into TextItems: text is the name, options the numbers.
     */
    private void readPhoneBook()
    {
        // A new list on each call, so it is empty when no phone book could be opened.
        phoneBook = new SortedItemList();
        if (ContactStore.contactList == null)
        {
            return;
        }
        try
        {
            for (Enumeration e = ContactStore.contactList.items(); e.hasMoreElements();)
            {
                Contact contact = (Contact) e.nextElement();
                int count = contact.countValues(Contact.TEL);
                // Contacts with no number are skipped, so every item has at least one option;
                // pickNumber relies on this when it tests for exactly one.
                if (count == 0)
                {
                    continue;
                }
                TextItem item = new TextItem();
                if (contact.countValues(Contact.FORMATTED_NAME) > 0)
                {
                    item.text = contact.getString(Contact.FORMATTED_NAME, 0);
                }
                item.options = new String[count];
                for (int i = 0; i < count; i++)
                {
                    item.options[i] = contact.getString(Contact.TEL, i);
                }
                if (item.text == null)
                {
                    // A contact without a name is listed under its first number.
                    item.text = item.options[0];
                }
                // An exception anywhere in the walk stops it, keeping the entries read so far.
                phoneBook.add(item);
            }
        }
        catch (Exception e)
        {
        }
    }

    private boolean isAutostart()
    {
        String[] connections = PushRegistry.listConnections(false);
        for (int i = 0; i < connections.length; i++)
        {
            if (connections[i].startsWith("autostart://"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches between the main pages 2, 19 and 4 with a slide.
     */
    private void switchPage(int direction)
    {
        // Only a main page can switch: other states match no entry and nothing happens.
        for (int i = 0; i < pages.length; i++)
        {
            if (pages[i] != getState())
            {
                continue;
            }
            // From page 19 (index 1), LEFT gives index 0, page 2; RIGHT from page 4 (index 2)
            // gives 3, past the end, so it returns.
            int next = direction == Canvas.LEFT ? i - 1 : i + 1;
            if (next < 0 || next >= pages.length)
            {
                return;
            }
            // The canvas is prepared once before the new screen is built and once after it, then
            // the slide runs; the page replaces the top of the stack.
            screenManager.prepareSlideIn(direction);
            pushState(pages[next], false);
            screenManager.prepareSlideOut(direction);
            screenManager.startSlide(direction);
            return;
        }
    }

    public void showPage(int n)
    {
        if (client.isSignedIn())
        {
            // The page becomes the only state, so Back does not return to the screen shown before
            // it; nothing happens unless signed in.
            resetState(pages[n]);
        }
    }

    /**
     * The end of a LEFT slide.
     */
    public void onSlideEnd()
    {
        // Repaints the whole canvas and rebuilds the soft keys once the slide has finished.
        screenManager.requestFullRepaint();
        refreshMenu();
    }

    // ---------------------------------------------------------------------------------------
    // dialogs

    private void setDialog(int kind, short textId, String text, short icon)
    {
        // Stored first, so handleCommand acts on the purpose of this dialog.
        dialogKind = kind;
        Command left = null;
        Command right = null;
        int mode = 0;
        boolean autoHide = false;
        // A notice gets only a left key and hides itself; the exit question gets two answers;
        // sign-in, search and wait get mode 1 and a right key, command 2, that handleCommand
        // treats as cancel for sign-in and search.
        if (kind == NOTICE)
        {
            left = cmd(1);
            autoHide = true;
        }
        else if (kind == EXIT)
        {
            left = cmd(31);
            right = cmd(32);
        }
        else
        {
            mode = 1;
            right = cmd(2);
        }
        // A given text takes the place of the string id.
        if (text != null)
        {
            dialogPopup.setupText(text, icon, mode, autoHide, left, right, null, 0, -1);
        }
        else
        {
            dialogPopup.setup(textId, icon, mode, autoHide, left, right, null, 0, -1, false);
        }
    }

    /**
     * Shows a dialog from the UI thread.
     */
    private void showDialog(int kind, short textId)
    {
        setDialog(kind, textId, null, (short) -1);
        // Called on the UI thread, so the dialog shows at once.
        screenManager.showWindow(mainScreen);
    }

    /**
     * Shows a dialog from a network thread: progress through FlushTask, notices through StoreTask.
     */
    private void postDialog(int kind, short textId, String text, short icon)
    {
        // The dialog content is set on the calling thread; only the showing is left to the task.
        setDialog(kind, textId, text, icon);
        if (kind == NOTICE)
        {
            new StoreTask(this).start();
        }
        else
        {
            new FlushTask(this).start();
        }
    }

    private void postNotice(short textId)
    {
        postDialog(NOTICE, textId, null, (short) -1);
    }

    private void postNotice(String text)
    {
        postDialog(NOTICE, (short) -1, text, (short) -1);
    }

    private void closeDialog()
    {
        // Hides the dialog window; the canvas keeps it, so the next dialog reuses it.
        screenManager.dismissWindow(mainScreen);
    }

    private void closeMenus()
    {
        // Also clears subMenuOpen, the flag the soft keys read.
        screenManager.dismissWindow(subMenuWindow);
        screenManager.dismissWindow(optionsWindow);
        subMenuOpen = false;
    }

    /**
     * Commands while the dialog is visible.
     */
    public void handleCommand(Command command, MenuItem item)
    {
        // The kind is read before the dialog closes, since every command closes it.
        int kind = dialogKind;
        closeDialog();
        if (kind == EXIT && command == cmd(31))
        {
            exitApp(true);
        }
        else if (kind == SIGN_IN && command == cmd(2))
        {
            // Timer 20 set to now tells show() that the sign-in was cancelled, so a late success
            // keeps the form; hideProgress sets it back to 0.
            client.signOut();
            TimerTable.setTimer(20, System.currentTimeMillis());
        }
        else if (kind == SEARCH && command == cmd(2))
        {
            // Cancels the running search by its phase and id; any other key on a wait dialog only
            // closes it.
            client.stopSearch(client.getSearchResults().phase, client.getSearchResults().searchId);
        }
    }

    /**
     * Widget events while the dialog is visible: FIRE acts as its left key, 5 is the auto-hide
     * timeout.
     */
    public void handleEvent(Binding b)
    {
        // FIRE acts only when the dialog has a left key, so on a sign-in or wait dialog it does
        // nothing.
        if (b.index == 0 && dialogPopup.leftCommand != null)
        {
            handleCommand(dialogPopup.leftCommand, null);
        }
        else if (b.index == 5)
        {
            closeDialog();
        }
    }

    /**
     * The exit confirmation (menu code 6).
     */
    public void confirmExit()
    {
        // The exit question's yes key, command 31, leads to exitApp in handleCommand.
        showDialog(EXIT, (short) 19);
    }

    /**
     * The exit clean-up; destroyApp calls it without notifying.
     */
    public void exitApp(boolean notify)
    {
        // Stops the session, then the refresher, then closes the record store, and only then tells
        // the platform the MIDlet is done.
        client.core.stop();
        refreshThread.halt();
        RecordStorage.closeStore();
        if (notify)
        {
            midlet.notifyDestroyed();
        }
    }

    // ---------------------------------------------------------------------------------------
    // keys

    public void handleKeyPress(int keyCode)
    {
        // Every key press counts as activity and ends the lock set by callNumber.
        refreshThread.setIdleTimeout(30000);
        locked = false;
        // Soft keys run their command even while a popup is open, because they are checked first.
        if (keyCode == -6 || keyCode == -7)
        {
            Command command = keyCode == -6 ? ScrollListCanvas.getLeftCommand() : ScrollListCanvas.getRightCommand();
            if (command != null)
            {
                menu.commandAction(command, screenManager);
            }
            return;
        }
        int action = gameAction(keyCode);
        // While a popup is open it gets all keys; nothing reaches the screen beneath it.
        AnchoredView window = screenManager.getActiveWindow();
        if (window != null)
        {
            if (action == Canvas.FIRE)
            {
                // The dialog gets the key code -5; the menu popups get command 3 instead.
                if (window.content instanceof ListPopup)
                {
                    window.content.handleKey(-5);
                }
                else
                {
                    menu.commandAction(cmd(3), screenManager);
                }
            }
            else if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)
            {
                window.content.handleAction(action, false);
            }
            screenManager.refreshWindows();
            return;
        }
        Widget item = screenManager.getSelectedItem();
        // The selected widget gets the key first; if it uses it, only that widget is repainted.
        if (item != null && item.handleKey(keyCode))
        {
            screenManager.markSelectedDirty();
            return;
        }
        // LEFT and RIGHT switch pages only on the three main pages and only when the selected
        // widget did not use them.
        if ((action == Canvas.LEFT || action == Canvas.RIGHT) && (getState() == 2 || getState() == 4 || getState() == 19))
        {
            switchPage(action);
        }
        else if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)
        {
            screenManager.handleAction(action, false);
        }
        else if (action == Canvas.FIRE && (menu.hasCommand(cmd(0)) || getState() == 14))
        {
            // state 14 has Options rows but no Options key
            menu.commandAction(cmd(0), screenManager);
        }
    }

    /**
     * Called about every 33 ms while a key is held.
     */
    public void handleKeyRelease(int keyCode)
    {
        // No repeats while a popup is open.
        if (screenManager.getActiveWindow() != null)
        {
            return;
        }
        Widget item = screenManager.getSelectedItem();
        if (item != null && item.handleKeyRelease(keyCode))
        {
            screenManager.markSelectedDirty();
            return;
        }
        int action = gameAction(keyCode);
        // Only UP and DOWN repeat; the true flag tells the canvas the key is held.
        if (action == Canvas.UP || action == Canvas.DOWN)
        {
            screenManager.handleAction(action, true);
        }
    }

    private int gameAction(int keyCode)
    {
        try
        {
            // An invalid key code makes getGameAction throw; 0 is returned then, which matches no
            // action.
            return screenManager.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
    }

    /**
     * The native TextBox returned; the canvas is already current again.
     */
    public void handleCommandFor(String text, TextInputScreen field, Command command)
    {
        // Any other command, such as the box's cancel, leaves the field as it was.
        if (command != cmd(39))
        {
            return;
        }
        // Field 0 is off screen in state 11; the topic row opened it, so its text is the new
        // topic.
        if (getState() == 11 && field == fields[0])
        {
            // the topic box of the open conversation; shown first: the reply may close it at once
            showDialog(WAIT, (short) 20);
            client.setTopic(client.getCurrent(), text);
            return;
        }
        // The text goes into the widget before it is repainted and before textChanged reads it.
        field.setText(text);
        screenManager.markSelectedDirty();
        // Keeps the typed number so a rebuild of states 4 and 7 shows it again.
        if ((getState() == 4 || getState() == 7) && field == textField)
        {
            dialText = field.getText();
        }
        textChanged();
    }

    private void textChanged()
    {
        if (getState() == 2)
        {
            // the list shows the contacts whose name starts with the text; the text is read
            // under the book's lock, so a refresh from the network cannot sort with the old text last
            synchronized (client.state.contacts)
            {
                client.state.contacts.update(client.getOrder(), client.getFilter(), textField.getText());
            }
            // The old selection may no longer be in the filtered list, so it is dropped.
            itemList.selectEntry(null);
            itemList.changed = true;
        }
        else if (getState() == 21)
        {
            // An empty field clears the filter and shows the whole phone book; otherwise only
            // names starting with the text stay.
            if (textField.getLength() > 0)
            {
                phoneBook.applyFilter(new PrefixMatcher(), textField.getText(), false, false);
            }
            else
            {
                phoneBook.clearFilter();
            }
            // The data is set again so the list takes the filtered content.
            itemList.setData(phoneBook, rowPainter);
            itemList.changed = true;
        }
        refreshMenu();
    }

    // ---------------------------------------------------------------------------------------
    // queries of CommandMenu and the canvas

    public boolean hasInputs()
    {
        // Used by signIn and by the soft keys; the sign-in and create-account forms both use
        // fields 0 and 1.
        return fields[0].getLength() > 0 && fields[1].getLength() > 0;
    }

    public int getCallMode()
    {
        return client.getIndex();
    }

    public int hasActiveItems()
    {
        return client.getCount();
    }

    public boolean hasMoreOptions()
    {
        return client.getConversations().hasPositiveCount();
    }

    public void startLongTimer()
    {
        TimerTable.setTimer(14, System.currentTimeMillis());
    }

    public boolean isConnected()
    {
        return client.core.session.isConnected();
    }

    public int getCount()
    {
        return client.getCount();
    }

    /**
     * Nothing reads a silent mode.
     */
    public void setSilent(boolean silent)
    {
    }

    public void disconnect()
    {
        client.cancel();
    }

    public void setConnectOnStart(boolean connect)
    {
        client.setConnectOnStart(connect);
    }

    public Display getDisplayService()
    {
        return display;
    }

    /**
     * The optional upgrade is offered only when this returns 20: while the sign-in flow shows.
     */
    public int getKind()
    {
        // While not signed in it returns 20 whatever the state; once signed in, the current state,
        // never 20.
        return client.isSignedIn() ? getState() : 20;
    }

    public ScrollPanel getListView()
    {
        return itemList;
    }

    // ---------------------------------------------------------------------------------------
    // menu codes shared by several states

    /**
     * Returns true when the row was one of the common codes.
     */
    private boolean handleCommonCode(MenuItem item)
    {
        // Returns false with no row, such as a plain soft key; callers ignore the result.
        if (item == null)
        {
            return false;
        }
        switch (item.code)
        {
            case 1:
                closeMenus();
                pushState((byte) 3, true);
                return true;
            case 7:
                // Code 7 signs out; the dialog is shown before the request so a quick reply can
                // close it.
                closeMenus();
                // shown first: the reply may close it at once
                showDialog(WAIT, (short) 20);
                client.signOut();
                return true;
            case 8:
                closeMenus();
                pushState((byte) 26, true);
                return true;
            case 39:
                closeMenus();
                // Code 39 is the Back row shared by the Options menus.
                popState();
                return true;
            case 74:
                // showStatusMenu has already run
                return true;
            default:
                return false;
        }
    }

    /**
     * Menu code 74: the own-status menu as state 20.
     */
    public void showStatusMenu()
    {
        closeMenus();
        // The state is pushed so Back and the status rows pop back to the page beneath.
        pushState((byte) 20, true);
    }

    private void openStatusMenu()
    {
        // The client's shared row list is cleared and refilled for each menu opened.
        MenuItemList inbox = client.getMenuRows();
        inbox.clearItems();
        // ItemRow paints the presence icon of the row code, so the code is the status. Status 6
        // is left out: CommandMenu takes code 6 as Exit.
        byte[] statuses = { 2, 7, 3, 4, 5, 1 };
        for (int i = 0; i < statuses.length; i++)
        {
            // Each status row carries the status as its code, which onState20Command sends with
            // sendStatus.
            inbox.addItem(new MenuItem().setCode(statuses[i], LocalizedText.statusTextId(statuses[i]), true));
        }
        // Row 299 leaves the status menu for the profile form, state 27.
        inbox.addItem(new MenuItem().setCode(299, (short) 59, true));
        // Status rows are painted by statusPainter; other sub-menus use menuPainter.
        subMenuList.bind(inbox, statusPainter, 1);
        screenManager.showWindow(subMenuWindow);
        subMenuOpen = true;
    }

    /**
     * Opens the sub-menu of a bold Options row.
     */
    private void openSubMenu(int code, ServerEntry entry)
    {
        MenuItemList inbox = client.getMenuRows();
        inbox.clearItems();
        if (code == 2)
        {
            // Row 100 removes the contact; onState2Command handles codes 100, 101 and 36.
            inbox.addItem(new MenuItem().setCode(100, (short) 100, true));
            // a blocked contact is offered the card's Unblock (code 36) in place of Block
            boolean blocked = entry != null && entry.status == 9;
            inbox.addItem(new MenuItem().setCode(blocked ? 36 : 101, blocked ? (short) 110 : (short) 50, true));
        }
        else if (code == 3 || code == 28)
        {
            // Phone, e-mail and fax become code 110 rows whose text is the value itself, which
            // onState2Command and onState13Command pass to call.
            String[] numbers = { entry.details.phone, entry.details.email, entry.details.fax };
            for (int i = 0; i < numbers.length; i++)
            {
                // Null and empty values are left out, so a contact with none of them gets an empty
                // sub-menu.
                if (numbers[i] != null && numbers[i].length() > 0)
                {
                    inbox.addItem(new MenuItem().setTextLabel(110, numbers[i], 0, true));
                }
            }
        }
        else if (code == 65)
        {
            // Row 102 opens the search form (6), row 103 the add-number form (7).
            inbox.addItem(new MenuItem().setCode(102, (short) 34, true));
            inbox.addItem(new MenuItem().setCode(103, (short) 102, true));
        }
        else if (code == 66)
        {
            // each row offers the other choice: filter 1 hides the offline contacts (and makes
            // Chat the main soft key of a contact, CommandMenu), order 1 sorts by name alone
            boolean all = client.getFilter() == 0;
            // With filter 0 the row gets code 105, and onState2Command sets filter 105 - 104 = 1;
            // with filter 1 it gets 104, giving 0. Order works the same way with 106 and 107.
            inbox.addItem(new MenuItem().setCode(all ? 105 : 104, all ? (short) 104 : (short) 103, true));
            boolean byStatus = client.getOrder() == 0;
            inbox.addItem(new MenuItem().setCode(byStatus ? 107 : 106, byStatus ? (short) 124 : (short) 123, true));
        }
        subMenuList.bind(inbox, menuPainter, 0);
        screenManager.showWindow(subMenuWindow);
        subMenuOpen = true;
    }

    /**
     * ProgressBar events of the Options popup and the sub-menu: 6 RIGHT opens the sub-menu of a
     * bold row, 7 LEFT closes the sub-menu.
     */
    private void handleMenuEvent(Binding b)
    {
        if (b.widget == optionsList && b.index == 6)
        {
            MenuItem row = (MenuItem) optionsList.getSelectedItem();
            // Only bold, visible rows have a sub-menu.
            if (row != null && row.bold && row.visible)
            {
                // The entry comes from optionsEntry, since a row is given.
                openSubMenu(row.code, selectedContact(row));
            }
        }
        else if (b.widget == subMenuList && b.index == 7)
        {
            screenManager.dismissWindow(subMenuWindow);
            subMenuOpen = false;
        }
    }

    private void call(String number)
    {
        closeMenus();
        // shown first: the answer may close it at once
        showDialog(WAIT, (short) 21);
        client.requestCall(number, true);
    }

    private void openChat(ServerEntry entry)
    {
        openConversation(client.state.conversationFor(entry));
    }

    private ServerEntry selectedContact(MenuItem item)
    {
        // With a menu row the entry is the one the Options popup was opened for; without one it is
        // the list's selection. Entries that are not contacts give null.
        Item selected = item != null ? optionsEntry : itemList.getSelectedEntry();
        return selected instanceof ServerEntry ? (ServerEntry) selected : null;
    }

    // ---------------------------------------------------------------------------------------
    // per-state handlers

    public void onState1Command(Command command, MenuItem item)
    {
        // Code 49 submits the form from the Options menu.
        if (item != null && item.code == 49)
        {
            closeMenus();
            signIn();
        }
        else if (command == cmd(2))
        {
            // Back leads to the start page (22) below the form; with the form alone on the stack
            // it asks about exiting.
            if (depth > 1)
            {
                popState();
            }
            else
            {
                confirmExit();
            }
        }
        else
        {
            handleCommonCode(item);
        }
    }

    public void onState1Event(Binding b)
    {
        if (b.widget == button && b.index == 0)
        {
            signIn();
        }
        else
        {
            // Other events, such as typing, can change hasInputs, so the soft keys are rebuilt.
            refreshMenu();
        }
    }

    private void signIn()
    {
        if (hasInputs())
        {
            // The typed user name is kept as the label, the name the stored session is found under
            // at the next start.
            client.setLabel(fields[0].getText());
            client.open(fields[0].getText(), fields[1].getText(), false);
        }
    }

    public void onState2Command(Command command, MenuItem item)
    {
        ServerEntry entry = selectedContact(item);
        int code = item != null ? item.code : -1;
        // A bold row opens its sub-menu whatever the command.
        if (item != null && item.bold)
        {
            openSubMenu(code, entry);
        }
        else if (command == cmd(28) || code == 3)
        {
            if (entry != null)
            {
                // An active entry is called at details.lastName, any other at its label.
                call(entry.isActive() ? entry.details.lastName : entry.label);
            }
        }
        else if (code == 110)
        {
            call(item.text);
        }
        else if (command == cmd(44))
        {
            if (entry != null)
            {
                openChat(entry);
            }
        }
        else if (code == 12 && entry != null)
        {
            closeMenus();
            // shown first: the reply may close it at once
            showDialog(WAIT, (short) 20);
            // The card opens in showContactDetails when the profile arrives; onDetailsTimeout
            // closes the dialog otherwise.
            client.requestProfile(entry);
        }
        else if (code == 16 && entry != null)
        {
            closeMenus();
            // Sends the request again with the default message text.
            client.resendRequest(entry.label, LocalizedText.getString((short) 158));
        }
        else if (code == 100 && entry != null)
        {
            closeMenus();
            client.removeContact(entry.id);
        }
        else if (code == 101 && entry != null)
        {
            closeMenus();
            client.blockContact(entry.label);
        }
        else if (code == 36 && entry != null)
        {
            closeMenus();
            client.unblockContact(entry.label);
        }
        else if (code == 102)
        {
            closeMenus();
            pushState((byte) 6, true);
        }
        else if (code == 103)
        {
            closeMenus();
            // The add-number form starts with an empty number.
            dialText = "";
            pushState((byte) 7, true);
        }
        else if (code == 104 || code == 105)
        {
            closeMenus();
            // Codes 104 and 105 become filters 0 and 1; 106 and 107 become orders 0 and 1.
            client.setFilter((byte) (code - 104));
            refreshContacts();
        }
        else if (code == 106 || code == 107)
        {
            closeMenus();
            client.setOrder((byte) (code - 106));
            refreshContacts();
        }
        else
        {
            handleCommonCode(item);
        }
    }

    public void onState2Event(Binding b)
    {
        if (b.widget == itemList && b.index == 0)
        {
            // FIRE on the list opens a chat with the selected contact, read from the list since no
            // row is given.
            ServerEntry entry = selectedContact(null);
            if (entry != null)
            {
                openChat(entry);
            }
        }
        else if (b.widget == textField && (b.index == 4 || b.index == 8))
        {
            textChanged();
        }
        else if (b.widget == optionsList || b.widget == subMenuList)
        {
            handleMenuEvent(b);
        }
        else
        {
            refreshMenu();
        }
    }

    public void onState3Command(Command command)
    {
        if (command == cmd(11))
        {
            popState();
        }
    }

    public void onState4Command(Command command, MenuItem item)
    {
        if (command == cmd(28) || (item != null && item.code == 3))
        {
            call(textField.getText());
        }
        else
        {
            handleCommonCode(item);
        }
    }

    public void onState5Command(Command command, MenuItem item)
    {
        popState();
    }

    public void onState6Command(Command command)
    {
        // The row is read before closeMenus, since closing the popup would hide it.
        MenuItem item = optionsWindow.visible ? (MenuItem) optionsList.getSelectedItem() : null;
        closeMenus();
        // Back and the Back row (code 39) pop; OK with any other row, or with the popup closed,
        // starts the search.
        if (command == cmd(11) || (command == cmd(3) && item != null && item.code == 39))
        {
            popState();
        }
        else if (command == cmd(3))
        {
            search();
        }
    }

    public void onState6Event(Binding b)
    {
        if (b.widget == button && b.index == 0)
        {
            search();
        }
        else
        {
            refreshMenu();
        }
    }

    private void search()
    {
        if (textField.getLength() > 0)
        {
            // a new search starts with an empty result list; the dialog is shown first, since
            // the results may close it at once
            client.getSearchResults().clearItems();
            showDialog(SEARCH, (short) 22);
            client.search(textField.getText());
        }
    }

    public void onState7Command(Command command)
    {
        MenuItem item = optionsWindow.visible ? (MenuItem) optionsList.getSelectedItem() : null;
        closeMenus();
        if (command == cmd(45) || (item != null && item.code == 51))
        {
            String number = textField.getText();
            // A number shorter than 11 characters, such as the 10-character 0123456789, is
            // refused.
            if (number.length() < 11)
            {
                // the form takes whole numbers only, as its Options row (code 51) does
                showDialog(NOTICE, (short) 105);
                return;
            }
            // A number already listed is refused with its own notice.
            if (client.hasEntry(number, 1))
            {
                showDialog(NOTICE, (short) 94);
                return;
            }
            // An empty name field sends null in place of a name.
            client.addPhoneContact(number, fields[0].getLength() > 0 ? fields[0].getText() : null);
            popState();
        }
        else if (command == cmd(2) || item != null)
        {
            popState();
        }
    }

    public void onState8Command(Command command)
    {
        popState();
    }

    public void onState10Command(Command command)
    {
        popState();
    }

    public void onState11Command(Command command, MenuItem item)
    {
        ElementNode current = client.getCurrent();
        int code = item != null ? item.code : -1;
        // Menus close first for every code, so the handlers below run with no popup open.
        closeMenus();
        if (code == 40)
        {
            MessageRecord record = new MessageRecord();
            // The line is sent as type 3, with the own name and nickname and the time in seconds
            // since 1970.
            record.type = 3;
            record.text = textField.getText();
            record.address = client.getSelfName();
            record.name = client.state.descriptor.nickname;
            record.time = (int) (System.currentTimeMillis() / 1000L);
            client.sendLine(record);
            textField.setText("");
            // The view jumps to the bottom so the sent line shows.
            refreshConversation(true);
            refreshMenu();
        }
        else if (code == 20)
        {
            pushState((byte) 12, true);
        }
        else if (code == 21)
        {
            pushState((byte) 13, true);
        }
        else if (code == 22)
        {
            // the topic is typed in the native box of a field that is not on screen
            fields[0].open((short) 63, TextField.ANY, false, display, menu, cmd(39), cmd(51), -1);
            // the box starts with the topic set so far, not the title made of the members' names
            fields[0].setText(text(current.getTitle()));
            // -5 opens the field's native box; its OK comes back in handleCommandFor as field 0 in
            // state 11.
            fields[0].handleKey(-5);
        }
        else if (code == 24)
        {
            client.leaveConversation();
        }
        else if (command == cmd(11))
        {
            // Back closes the current conversation before leaving the screen.
            if (current != null)
            {
                client.closeCurrent();
            }
            popState();
        }
    }

    public void onState12Command(Command command)
    {
        if (command == cmd(7) || command == cmd(24))
        {
            // Commands 7 and 24 both flip the mark of the selected contact.
            toggleSelected();
        }
        else if (command == cmd(23))
        {
            // The marked contacts are invited, then the marks are cleared so they do not carry
            // over to the next invite.
            client.inviteSelected();
            clearMarks();
            popState();
        }
        else if (command == cmd(11))
        {
            clearMarks();
            popState();
        }
    }

    public void onState12Event(Binding b)
    {
        if (b.widget == itemList && b.index == 0)
        {
            toggleSelected();
        }
        else
        {
            refreshMenu();
        }
    }

    private void toggleSelected()
    {
        // Only contact rows can be marked; anything else is ignored.
        Item selected = itemList.getSelectedEntry();
        if (selected instanceof ServerEntry)
        {
            ((ServerEntry) selected).selected = !((ServerEntry) selected).selected;
            itemList.changed = true;
            screenManager.markSelectedDirty();
            refreshMenu();
        }
    }

    private void clearMarks()
    {
        // Walks every contact in the book, not only the entries of the current list.
        Vector contacts = client.state.contacts.items;
        for (int i = 0; i < contacts.size(); i++)
        {
            ((ServerEntry) contacts.elementAt(i)).selected = false;
        }
    }

    public void onState13Command(Command command, MenuItem item)
    {
        ServerEntry entry = selectedContact(item);
        int code = item != null ? item.code : -1;
        // As on the contact page, a bold row opens its sub-menu before any code is checked.
        if (item != null && item.bold)
        {
            openSubMenu(code, entry);
        }
        else if ((code == 28 || code == 78) && entry != null)
        {
            call(entry.label);
        }
        else if (code == 110)
        {
            call(item.text);
        }
        else if (code == 26 && entry != null)
        {
            // a private chat replaces the open conversation
            closeMenus();
            // Unwinds to the open conversation and replaces it: [19, 11, 13] becomes [19, 11],
            // then state 11 takes the top again with the private chat current.
            while (depth > 1 && getState() != 11)
            {
                depth--;
            }
            client.closeCurrent();
            client.openChat(entry);
            pushState((byte) 11, false);
        }
        else if (code == 77 && entry != null)
        {
            closeMenus();
            // Code 77 asks to add a member who is not a contact, through the request form.
            requestTarget = entry.label;
            pushState((byte) 24, true);
        }
        else if (command == cmd(2))
        {
            popState();
        }
    }

    public void onState13Event(Binding b)
    {
        if (b.widget == optionsList || b.widget == subMenuList)
        {
            handleMenuEvent(b);
        }
        else
        {
            refreshMenu();
        }
    }

    public void onState14Command(Command command, MenuItem item)
    {
        int code = item != null ? item.code : -1;
        closeMenus();
        // Code 28 asks to add the search result as a contact, through the request form.
        if (code == 28 && searchResult != null)
        {
            requestTarget = searchResult.label;
            pushState((byte) 24, true);
        }
        else if (code == 15 && currentEntry != null)
        {
            client.blockContact(currentEntry.label);
        }
        else if (code == 36 && currentEntry != null)
        {
            client.unblockContact(currentEntry.label);
        }
        else if (command == cmd(11))
        {
            popState();
        }
    }

    public void onState15Command(Command command)
    {
        // Both keys open the upgrade address and then exit; a failed request is ignored and the
        // application exits anyway.
        if (command == cmd(27) || command == cmd(34))
        {
            // open the upgrade, then exit
            try
            {
                midlet.platformRequest(upgradeUrl);
            }
            catch (ConnectionNotFoundException e)
            {
            }
            exitApp(true);
        }
        else if (command == cmd(30) && noticeMode == 1)
        {
            // continue without the optional upgrade; SessionCore has already disconnected
            popState();
            client.open(client.state.descriptor.firstName, client.state.descriptor.title, true);
        }
        else if (command == cmd(14))
        {
            // Command 14 marks the notice as done before leaving it.
            client.markComplete();
            popState();
        }
        else if (command == cmd(18))
        {
            exitApp(true);
        }
        else
        {
            // Any other command just leaves the notice.
            popState();
        }
    }

    public void onState16Command(Command command)
    {
        popState();
    }

    public void onState17Command(Command command)
    {
        if (command == cmd(45))
        {
            showResult();
        }
        else if (command == cmd(47))
        {
            popState();
        }
        else if (command == cmd(2))
        {
            // Cancelling stops the search on the server before leaving the list.
            client.stopSearch(client.getSearchResults().phase, client.getSearchResults().searchId);
            popState();
        }
    }

    public void onState17Event(Binding b)
    {
        if (b.widget == itemList && b.index == 0)
        {
            showResult();
        }
        else if (b.widget == itemList && b.index == 10 && client.getSearchResults().phase == 3)
        {
            // past the last result while the server has more (kind 50 field 106 = 3): ask for them
            client.requestMoreResults(client.getSearchResults().searchId);
        }
        else
        {
            refreshMenu();
        }
    }

    private void showResult()
    {
        Item selected = itemList.getSelectedEntry();
        if (selected instanceof SearchResult)
        {
            // Kept so that state 14 shows this result: buildScreen sees state 17 below it.
            searchResult = (SearchResult) selected;
            pushState((byte) 14, true);
        }
    }

    public void onState18Command(Command command)
    {
        popState();
    }

    public void onState19Command(Command command, MenuItem item)
    {
        // With a row the entry is the one the Options popup was opened for; without, the list's
        // selection. Both conversations and requests appear in this list.
        Item selected = item != null ? optionsList.selectedItem : itemList.getSelectedEntry();
        int code = item != null ? item.code : -1;
        if ((command == cmd(16) || code == 42) && selected instanceof ElementNode)
        {
            closeMenus();
            openConversation((ElementNode) selected);
        }
        else if (code == 25 && selected instanceof ElementNode)
        {
            closeMenus();
            // The list content changes, so it is marked for repaint.
            client.removeConversation((ElementNode) selected);
            itemList.changed = true;
        }
        else if (command == cmd(21) && selected instanceof ContactEntry)
        {
            // Command 21 opens the request card, as FIRE does in onState19Event.
            request = (ContactEntry) selected;
            pushState((byte) 29, true);
        }
        else if (code == 40 && selected instanceof ContactEntry)
        {
            closeMenus();
            // Accepting sends the answer and removes the request from the queue; code 18 only
            // removes it.
            client.acceptRequest(((ContactEntry) selected).nickname);
            client.state.queue.remove((ContactEntry) selected);
        }
        else if (code == 18 && selected instanceof ContactEntry)
        {
            closeMenus();
            client.state.queue.remove((ContactEntry) selected);
        }
        else if (code == 71)
        {
            closeMenus();
            // Every conversation is marked read, so the list is repainted.
            client.markAllRead();
            itemList.changed = true;
        }
        else
        {
            handleCommonCode(item);
        }
    }

    public void onState19Event(Binding b)
    {
        if (b.widget == itemList && b.index == 0)
        {
            Item selected = itemList.getSelectedEntry();
            if (selected instanceof ElementNode)
            {
                openConversation((ElementNode) selected);
            }
            else if (selected instanceof ContactEntry)
            {
                request = (ContactEntry) selected;
                pushState((byte) 29, true);
            }
        }
        else
        {
            refreshMenu();
        }
    }

    private void openConversation(ElementNode node)
    {
        // bound before the watch request (63) goes: its answer refreshes the view
        chatView.bind(node, chatBar);
        client.openConversation(node);
        pushState((byte) 11, true);
    }

    public void onState20Command(Command command, MenuItem item)
    {
        // Command 2 closes the status popup and returns to the page beneath.
        if (command == cmd(2))
        {
            closeMenus();
            popState();
        }
        else if (item != null && item.code >= 1 && item.code <= 7)
        {
            closeMenus();
            client.sendStatus(item.code, -1);
            popState();
        }
        else if (item != null && item.code == 299)
        {
            closeMenus();
            // State 20 is dropped first, so the profile form sits on the page beneath: [2, 20]
            // becomes [2, 27] and Back returns to page 2.
            depth--;
            // Asks for the own profile; showOwnProfile fills the form when it arrives.
            client.loadDescriptor();
            pushState((byte) 27, true);
        }
    }

    public void onState21Command(Command command, MenuItem item)
    {
        if (command == cmd(2) || (item != null && item.code == 39))
        {
            closeMenus();
            popState();
        }
        else if (command == cmd(3))
        {
            closeMenus();
            pickNumber();
        }
    }

    public void onState21Event(Binding b)
    {
        if (b.widget == itemList && b.index == 0)
        {
            pickNumber();
        }
        else if (b.widget == textField && (b.index == 4 || b.index == 8))
        {
            textChanged();
        }
        else
        {
            refreshMenu();
        }
    }

    private void pickNumber()
    {
        Item selected = itemList.getSelectedEntry();
        if (!(selected instanceof TextItem))
        {
            return;
        }
        pickedItem = (TextItem) selected;
        // One number goes straight back to the number field; several open the number list, state
        // 23.
        if (pickedItem.options.length == 1)
        {
            dialText = pickedItem.options[0];
            popState();
        }
        else
        {
            pushState((byte) 23, true);
        }
    }

    public void onState22Command(Command command, MenuItem item)
    {
        if (command == cmd(26))
        {
            // Command 26 opens the button that is selected now.
            openStartChoice(screenManager.getSelectedItem());
        }
        else
        {
            handleCommonCode(item);
        }
    }

    public void onState22Event(Binding b)
    {
        if (b.index == 0)
        {
            openStartChoice(b.widget);
        }
    }

    private void openStartChoice(Widget row)
    {
        if (row == button)
        {
            pushState((byte) 1, true);
        }
        else if (row == secondButton)
        {
            pushState((byte) 28, true);
        }
    }

    public void onState23Command(Command command)
    {
        if (command == cmd(3))
        {
            pickListedNumber();
        }
        else if (command == cmd(2))
        {
            popState();
        }
    }

    public void onState23Event(Binding b)
    {
        if (b.widget == itemList && b.index == 0)
        {
            pickListedNumber();
        }
    }

    private void pickListedNumber()
    {
        // Only text rows hold a number.
        Item selected = itemList.getSelectedEntry();
        if (selected instanceof TextItem)
        {
            dialText = ((TextItem) selected).text;
            // back past the picker to the number field
            depth--;
            popState();
        }
    }

    public void onState24Command(Command command)
    {
        if (command == cmd(45))
        {
            // The request goes to the name set before the form was pushed, with the typed message.
            client.addContact(requestTarget, textField.getText());
            popState();
            // The notice is shown after the pop, so it sits over the rebuilt screen.
            showDialog(NOTICE, (short) 95);
        }
        else if (command == cmd(2))
        {
            popState();
        }
    }

    public void onState25Command(Command command)
    {
        popState();
    }

    public void onState26Command(Command command)
    {
        if (command == cmd(17))
        {
            String code = languageSelector.getSelectedLabel();
            // A changed language reloads the strings, waiting for the loader as the constructor
            // does, then rebuilds the commands since their labels come from the strings.
            if (!code.equals(LocalizedText.getLanguageCode()))
            {
                client.setLanguage(code);
                BackgroundTask loader = new BackgroundTask(this);
                loader.start();
                try
                {
                    loader.join();
                }
                catch (InterruptedException e)
                {
                }
                menu.initCommands();
            }
            // The registration changes only when the choice differs from the last saved setting,
            // and runs on its own thread.
            if ((autostartSelector.getSelectedByte() == 1) != autostart)
            {
                autostart = !autostart;
                new AutostartRegistrar(this, autostart).start();
            }
            // Saving pops back, and the rebuilt screen uses the new language.
            popState();
        }
        else if (command == cmd(11))
        {
            popState();
        }
    }

    public void onState26Event(Binding b)
    {
        refreshMenu();
    }

    public void onState27Command(Command command)
    {
        if (command == cmd(17))
        {
            // a field left as it was goes as null, which saveProfile does not send
            Profile p = client.state.descriptor;
            String[] values = { p.nickname, p.website, p.email, p.phone, p.fax };
            for (int i = 0; i < values.length; i++)
            {
                // A profile of nickname A typed as A sends null for the nickname; a website
                // changed to B sends B.
                values[i] = fields[i].getText().equals(values[i]) ? null : fields[i].getText();
            }
            // shown first: the reply may close it at once
            showDialog(WAIT, (short) 20);
            // onProfileSaved or onProfileTimeout closes the dialog.
            client.saveProfile(values);
        }
        else if (command == cmd(11))
        {
            popState();
        }
    }

    public void onState28Command(Command command, MenuItem item)
    {
        if (command == cmd(48))
        {
            // The user name becomes the label and the password is kept before the account request
            // goes out.
            client.setLabel(fields[0].getText());
            client.saveSecret(fields[2].getText());
            // A sign-in dialog, so its Cancel signs out as for a normal sign-in.
            showDialog(SIGN_IN, (short) 4);
            client.createAccount(fields[0].getText(), fields[1].getText(), fields[2].getText(), fields[3].getText());
        }
        else
        {
            handleCommonCode(item);
        }
    }

    public void onState29Command(Command command, MenuItem item)
    {
        int code = item != null ? item.code : -1;
        closeMenus();
        // Code 40 accepts and code 75 blocks; 40, 75 and 18 all remove the request and leave the
        // card.
        if (code == 40)
        {
            client.acceptRequest(request.nickname);
        }
        else if (code == 75)
        {
            client.blockContact(request.nickname);
        }
        if (code == 40 || code == 18 || code == 75)
        {
            client.state.queue.remove(request);
            popState();
        }
        else if (command == cmd(2))
        {
            popState();
        }
    }

    // ---------------------------------------------------------------------------------------
    // sign-in and session callbacks

    public void setBusy(boolean signingIn)
    {
        // The header shows as inactive while signing in.
        header.setActive(!signingIn);
        if (signingIn)
        {
            // Called from a network thread, so the dialog goes through postDialog.
            postDialog(SIGN_IN, (short) 4, null, (short) -1);
        }
        else
        {
            closeDialog();
        }
    }

    /**
     * Gets the secret at each sign-in and keeps it, obscured with the label (the user name), for
     * the automatic sign-in at the next start.
     */
    public void keepSecret(String secret)
    {
        client.saveSecret(secret);
    }

    public void show()
    {
        // Timer 20 is above 0 only after a sign-in was cancelled through the dialog.
        if (TimerTable.getTimer(20) > 0)
        {
            // the sign-in was cancelled: the form stays, and the sign-out (kind 35 or timer 2)
            // follows
            return;
        }
        // The soft keys work again after the sign-out in showSignedOut or showConnectionLost
        // disabled them.
        menu.setEnabled(true);
        // timer 4 requests the contact list and the own profile
        TimerTable.setTimer(4, System.currentTimeMillis());
        // a resumed session (SessionCore re-opens the open conversation) keeps the screen
        if (!client.isResumed())
        {
            // A fresh session starts on the contact page as the only state.
            resetState((byte) 2);
        }
    }

    public void setFlag(boolean flagged)
    {
        client.state.flagged = flagged;
    }

    public void clearSelection()
    {
        // Drops every remembered selection and every contact mark.
        optionsEntry = null;
        optionsList.selectedItem = null;
        currentEntry = null;
        searchResult = null;
        clearMarks();
    }

    public void showSignedOut()
    {
        // The soft keys are disabled and every popup closed before the form is rebuilt as [22, 1].
        menu.setEnabled(false);
        closeMenus();
        closeDialog();
        showSignIn();
    }

    public void showConnectionLost()
    {
        menu.setEnabled(false);
        closeMenus();
        showSignIn();
        // The notice is shown over the rebuilt sign-in form.
        postNotice((short) 80);
    }

    public void stopRefresh()
    {
        refreshThread.halt();
    }

    // ---------------------------------------------------------------------------------------
    // errors and warnings

    public void handleError(Throwable t)
    {
        // Other throwables are only printed; no dialog is shown for them.
        if (!(t instanceof GameException))
        {
            t.printStackTrace();
            return;
        }
        short text;
        // Each error code maps to one notice text; code 5 shows its own text and unknown codes are
        // only printed.
        switch (((GameException) t).errorCode)
        {
            case 0:
                text = 78;
                break;
            case 1:
                text = 79;
                break;
            case 2:
                text = 80;
                break;
            case 4:
                text = 81;
                break;
            case 5:
                showError((GameException) t);
                return;
            case 7:
                text = 82;
                break;
            case 8:
                text = 83;
                break;
            case 9:
                text = 84;
                break;
            default:
                t.printStackTrace();
                return;
        }
        // The sign-in progress is closed before the notice takes the dialog.
        setBusy(false);
        postNotice(text);
    }

    /**
     * Sign-in refusals (kind 74) arrive before the sign-in completes, server errors (kind 27)
     * after it; neither carries a text of its own except detail 47.
     */
    public void showError(GameException e)
    {
        setBusy(false);
        // Before the session is ready the error refuses the sign-in itself.
        if (!client.isReady())
        {
            // a refused sign-in: its secret is not kept for the next start
            client.expire();
        }
        if (e.detail == 47)
        {
            postNotice(LocalizedText.formatString((short) 86, client.errorDetail, null, null));
        }
        else if (!client.isReady() && (e.detail == 44 || e.detail == 45))
        {
            // kind 74 reasons 2 and 3: wrong user name or secret, user name taken
            postNotice(e.detail == 44 ? (short) 120 : (short) 121);
        }
        else if (!client.isReady())
        {
            postNotice(LocalizedText.formatString((short) 85, String.valueOf(e.detail), null, null));
        }
        else
        {
            postNotice(LocalizedText.formatString((short) 87, String.valueOf(e.detail), null, null));
        }
        // When not signed in, the sign-in form is shown unless the user is already on the form or
        // the create-account form.
        if (!client.isSignedIn() && getState() != 1 && getState() != 28)
        {
            showSignIn();
        }
    }

    public void showKeyError()
    {
        setBusy(false);
        postNotice((short) 84);
    }

    public void notifyOffline()
    {
        setBusy(false);
        postNotice((short) 88);
    }

    public void showWarning(String text)
    {
        postDialog(NOTICE, (short) -1, text, (short) -1);
    }

    // ---------------------------------------------------------------------------------------
    // server notices and prompts

    public void showAlert(String text, int type)
    {
        postNotice(text);
    }

    public void showServerText(String text, short type)
    {
        postNotice(text);
    }

    public void showIconNotice(short textId, short iconId)
    {
        postDialog(NOTICE, textId, null, iconId);
    }

    /**
     * A server question with two server-labelled answers; either answer closes it.
     */
    public void showPrompt(String text, String left, String right)
    {
        // The two answers use commands 49 and 38 with server labels; the kind is WAIT, so
        // handleCommand only closes the dialog.
        menu.setCustomLabel(left);
        menu.setSecondaryLabel(right);
        dialogKind = WAIT;
        // Not auto-hidden: the prompt stays until an answer is chosen.
        dialogPopup.setupText(text, (short) -1, 0, false, cmd(49), cmd(38), null, 0, -1);
        new StoreTask(this).start();
    }

    /**
     * Forced upgrade.
     */
    public void showForcedUpgrade(String text, String url, String more)
    {
        // the sign-in progress would cover the notice and its keys
        setBusy(false);
        upgradeText = text;
        upgradeUrl = url;
        // noticeMode 3 leaves no continue key; onState15Command only lets noticeMode 1 continue.
        noticeMode = 3;
        // Pushed with keep, so a Back from the notice returns to the screen beneath.
        pushState((byte) 15, true);
    }

    /**
     * Optional upgrade.
     */
    public void showOptionalUpgrade(String text, String url, String more, boolean flag)
    {
        setBusy(false);
        upgradeText = text;
        upgradeUrl = url;
        noticeMode = 1;
        pushState((byte) 15, true);
    }

    // ---------------------------------------------------------------------------------------
    // calls

    public void callNumber(String uri) throws ConnectionNotFoundException
    {
        // Set before the request; if the request throws, the lock stays until the next key press.
        locked = true;
        midlet.platformRequest(uri);
    }

    public void hideCallProgress()
    {
        // Closes the wait dialog that call() showed.
        closeDialog();
    }

    public void showCallFailed()
    {
        // Both call failures show the same notice.
        postNotice((short) 89);
    }

    public void dialFailed(String uri)
    {
        postNotice((short) 89);
    }

    public void onLookupTimeout()
    {
        // The wait dialog is closed before the timeout notice takes its place.
        closeDialog();
        postNotice((short) 90);
    }

    public void setConnectionState(int state)
    {
        // Only the soft keys follow the connection state.
        refreshMenu();
    }

    // ---------------------------------------------------------------------------------------
    // profiles and own status

    public void showOwnProfile(Profile profile)
    {
        if (client.isSignedIn())
        {
            // The header keeps the icon and name current only while signed in.
            header.defaultIcon = profile.status;
            header.icon = LocalizedText.getStatusIcon((short) profile.status);
            header.subtitle = profile.getDisplayName();
            header.dirty = true;
        }
        // While the profile form shows, the new values replace what its fields hold.
        if (getState() == 27)
        {
            fillProfileFields(profile);
            screenManager.requestFullRepaint();
        }
    }

    public void onProfileSaved(boolean ok)
    {
        // Closes the wait dialog from onState27Command; the form is left only after a successful
        // save.
        closeDialog();
        postNotice(ok ? (short) 91 : (short) 92);
        if (ok && getState() == 27)
        {
            popState();
        }
    }

    public void onProfileTimeout()
    {
        closeDialog();
        postNotice((short) 92);
    }

    public void showContactDetails(ServerEntry contact)
    {
        // Kept for the card; searchResult is used instead only when the card sits above the result
        // list.
        currentEntry = contact;
        closeDialog();
        pushState((byte) 14, true);
    }

    public void onDetailsTimeout()
    {
        closeDialog();
        postNotice((short) 93);
    }

    // ---------------------------------------------------------------------------------------
    // contacts and requests

    public void refreshContacts()
    {
        int state = getState();
        // the typed text filters only while the contact list shows; the selection stays on its
        // contact when the list is sorted again
        Item selected = state == 2 ? itemList.getSelectedEntry() : null;
        synchronized (client.state.contacts)
        {
            client.state.contacts.update(client.getOrder(), client.getFilter(), state == 2 ? textField.getText() : "");
        }
        if (state == 2)
        {
            itemList.selectEntry(selected);
        }
        // Marks the list for repaint only where it shows contacts.
        if (state == 2 || state == 12 || state == 13)
        {
            itemList.changed = true;
        }
        refreshMenu();
        // the refresher parks after 30 s without keys; a presence change must still be painted
        refreshThread.setIdleTimeout(30000);
    }

    public void showContactRemoved(String name)
    {
        postNotice(LocalizedText.formatString((short) 96, name, null, null));
    }

    public void showNotice(String name)
    {
        postNotice(LocalizedText.formatString((short) 97, name, null, null));
    }

    public void showContactUnblocked()
    {
        postNotice((short) 98);
        // The unblocked contact moves back into the list.
        refreshContacts();
    }

    public void refreshEntries()
    {
        // Sets mark 29 on the header; clearUnreadMark removes it.
        header.setChecked((short) 29);
        if (getState() == 19)
        {
            itemList.changed = true;
        }
        // the refresher parks after 30 s without keys; the change must still be painted
        refreshThread.setIdleTimeout(30000);
    }

    /**
     * Search results are ready: slide into the result list.
     */
    public void showProgressResult()
    {
        closeDialog();
        // A further page of results only repaints the list already shown.
        if (getState() == 17)
        {
            // the next page of the results shown
            itemList.changed = true;
            refreshThread.setIdleTimeout(30000);
            return;
        }
        // A search with no results shows a notice and stays on the form.
        if (client.getSearchResults().count() == 0)
        {
            postNotice((short) 101);
            return;
        }
        // Slides into the result list the same way switchPage slides between pages.
        screenManager.prepareSlideIn(Canvas.LEFT);
        pushState((byte) 17, true);
        screenManager.prepareSlideOut(Canvas.LEFT);
        screenManager.startSlide(Canvas.LEFT);
    }

    // ---------------------------------------------------------------------------------------
    // conversations

    public void showConversation(ElementNode conversation)
    {
        // A change to the open conversation only renames the header; on the conversation page the
        // list is repainted.
        if (getState() == 11 && conversation == client.getCurrent())
        {
            header.setText(conversation.getName());
        }
        else if (getState() == 19)
        {
            itemList.changed = true;
        }
        refreshThread.setIdleTimeout(30000);
    }

    public void refreshConversation(boolean live)
    {
        if (getState() != 11)
        {
            // the view is unbound under states 12 and 13; going back to 11 lays it out anew
            return;
        }
        // A new line of our own snaps the view to the bottom; other refreshes keep the scroll
        // position.
        if (live)
        {
            chatView.snapToBottom();
        }
        screenManager.markItemDirty(chatView);
    }

    public void notifyConversation(ElementNode conversation)
    {
        // An unread conversation marks the header; on the conversation page the list is repainted
        // too.
        header.setChecked((short) 29);
        if (getState() == 19)
        {
            itemList.changed = true;
        }
        refreshThread.setIdleTimeout(30000);
    }

    public void notifyUnread(ElementNode conversation)
    {
        notifyConversation(conversation);
    }

    public void clearUnreadMark()
    {
        header.clearStatus((short) 29);
    }

    /**
     * Called on the UI thread (the Leave row); shown at once, since the reply may close it before
     * a FlushTask would show it.
     */
    public void showLoading()
    {
        // Closed when the reply arrives, in closeChat or onHintSaved.
        showDialog(WAIT, (short) 20);
    }

    public void closeChat()
    {
        closeDialog();
        // Unwinds past the conversation and its invite and member lists: [2, 11, 12] becomes [2],
        // and that page is rebuilt.
        while (depth > 1 && (getState() == 11 || getState() == 12 || getState() == 13))
        {
            depth--;
        }
        buildScreen(getState());
    }

    public void onHintSaved()
    {
        closeDialog();
        ElementNode current = client.getCurrent();
        if (getState() == 11 && current != null)
        {
            // The header takes the name with the new topic.
            header.setText(current.getName());
        }
    }

    /**
     * Timer 15 runs out 30 s after every watch of a chat (nothing stops it when the
     * history arrives), so it tells of no failure and does nothing.
     */
    public void showReminder()
    {
    }

    // ---------------------------------------------------------------------------------------
    // timers, network and wake-up

    public void hideProgress()
    {
        // Clearing timer 20 lets the next show() go ahead.
        TimerTable.setTimer(20, 0);
        closeDialog();
    }

    /**
     * Timer 5 (no notice after Client.setVisible(false)); nothing calls setVisible from the UI.
     */
    public void sendAll()
    {
    }

    public void redraw()
    {
        screenManager.requestFullRepaint();
    }

    public void update()
    {
    }

    public void setAutoRefresh(boolean b)
    {
        // The header shows as inactive while auto refresh runs.
        header.setActive(!b);
    }

    /**
     * SMS wake-up: sign in again when signed in but not connected.
     */
    public void reconnect()
    {
        if (client.isSignedIn() && !isConnected())
        {
            // Timer 22 is set to 0 before the session is opened again with the stored descriptor
            // values.
            TimerTable.setTimer(22, 0);
            client.open(client.state.descriptor.firstName, client.state.descriptor.title, true);
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * The entries of the state 12 and 13 lists (contacts to add, members of the conversation).
     */
    private static final class EntryList extends ItemSource
    {
        /**
         * A plain Vector of entries, filled by buildScreen for states 12 and 13.
         */
        Vector items = new Vector();

        public final Item getItem(int index)
        {
            // An index outside 0 to size - 1 gives null rather than an exception.
            return getItemOrNull(index);
        }

        public final Item getItemOrNull(int index)
        {
            return index >= 0 && index < items.size() ? (Item) items.elementAt(index) : null;
        }

        public final int count()
        {
            // count and size give the same number.
            return items.size();
        }

        public final int size()
        {
            return items.size();
        }
    }

    /**
     * Paints the rows of the conversation page: conversations and requests by name and
     * description.
     */
    private static final class ChoiceRenderer extends ItemPainter
    {
        public final void paintItem(Graphics g, int x, int y, Item item, boolean selected, int state)
        {
            // Rows that are not choices are left blank.
            if (!(item instanceof Choice))
            {
                return;
            }
            Choice choice = (Choice) item;
            if (selected)
            {
                GfxUtil.fillGradientBox(g, x, y, getWidth() - 1, measureHeight() - 1, 0xb0e6fa, 0x00aff0, 1, 0x00aff0,
                        LocalizedText.levelOrder);
            }
            g.setColor(0);
            // a conversation with unread lines shows their count at the right of its title
            String count = "";
            // An unread count of 3 is drawn as " 3" at the right edge, and the title is cut short
            // by that width.
            if (choice instanceof ElementNode && ((ElementNode) choice).getCount() > 0)
            {
                // the leading space keeps the count apart from the title
                count = " " + ((ElementNode) choice).getCount();
                g.setFont(LocalizedText.titleFont);
                LocalizedText.drawTextString(count, g, x + getWidth() - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (choice.getName() != null)
            {
                // The title starts 3 px in and keeps 3 px free at the right, less the count's
                // width.
                TextUtils.drawEllipsized(choice.getName(), g, x + 3, y + 2, Graphics.TOP | Graphics.LEFT, LocalizedText.titleFont,
                        getWidth() - 6 - LocalizedText.titleFont.stringWidth(count));
            }
            g.setColor(0x666666);
            if (choice.getDescription() != null)
            {
                // The description sits one title line lower, in grey, in the hint font.
                TextUtils.drawEllipsized(choice.getDescription(), g, x + 3, y + 2 + LocalizedText.getFontHeight(LocalizedText.titleFont),
                        Graphics.TOP | Graphics.LEFT, LocalizedText.hintFont, getWidth() - 6);
            }
        }

        public final int measureHeight()
        {
            // Two text lines plus 4 px: fonts 16 and 12 px high give a 32 px row.
            return LocalizedText.getFontHeight(LocalizedText.titleFont) + LocalizedText.getFontHeight(LocalizedText.hintFont) + 4;
        }
    }
}
