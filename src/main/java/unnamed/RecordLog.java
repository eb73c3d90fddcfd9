/*
 * Appends tagged, timestamped text lines to one record store named Log, which all instances share
 * and the first instance created through forTag opens.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordLog
{
    private static RecordStore store = null;
    private String tag;
    private static long startMillis;

    public static RecordLog forTag(String tag)
    {
        if(startMillis == 0L)
            startMillis = System.currentTimeMillis();
        return new RecordLog(tag);
    }

    private RecordLog(String tag)
    {
        if(store == null)
            try
                {
                    System.out.println("opening recordstore");
                    store = RecordStore.openRecordStore("Log", true);
                    System.out.println("recordstore opened");
                }
        catch(Exception e)
            { }
        this.tag = tag;
    }

    public final synchronized void appendRecord(Object object)
    {
        StringBuffer sb = new StringBuffer();
        // Time is in milliseconds since the first forTag call; bytes use the platform default
        // encoding, and store failures are ignored.
        sb.append(System.currentTimeMillis() - startMillis).append("[").append(tag).append("]").append(object);
        byte data[] = sb.toString().getBytes();
        try
            {
                store.addRecord(data, 0, data.length);
            }
        catch(Exception e)
            { }
    }
}
