package unnamed;

/**
 * One chat or history event of a conversation, with the layout cache of the
 * chat view.
 */
public final class MessageRecord {
    /** Author account (field 8) */
    public String address;
    /** Author display name (field 9) */
    public String name;
    /** 1 members added, 3 message, 4 member left, 5 topic change, 7 "/me", 9 empty box */
    public short type;
    /** The message text (field 27) */
    public String text;
    /** Local time in seconds */
    public int time;
    /** Space-separated account names (field 25) */
    public String members;
    /** Request id (field 145), -1 when none */
    public int requestId = -1;

    /** Layout cache of ItemListView: width last measured */
    public int partIndex;
    /** Layout cache: height in pixels */
    public int partCount;
    /** Layout cache: wrapped lines */
    public int[] partIds;
    /** Layout cache: event sentence */
    public String label;
    /** Layout cache: time tag */
    public String tag;
    /** Layout cache: colour index of the author group */
    public byte flags;
    /** Layout cache: continues the previous author's group */
    public boolean read;

    public final String getDisplayName() {
        if (name != null && name.length() > 0) {
            return name;
        }
        return address;
    }
}
