/*
 * Carries a plain string payload on the bus and defines the type strings that select which
 * listeners receive it. Several types come as a request and a matching _RESULT type, and the
 * payload is free text.
 */
package cn.aldevia.eventbus;

public class StringEvent extends DataEvent<String> {

    /**
     * Unlike every other type string here, this one has no package-style prefix.
     */
    public final static String STRING_EVENT = "StringEvent";

    public final static String ON_SHOWPICKER = "cn.aldevia.xwebkit.ON_SHOWPICKER";
    public final static String ON_SHOWPICKER_RESULT = "cn.aldevia.xwebkit.ON_SHOWPICKER_RESULT";

    public final static String ON_CLOSEWINDOWS = "cn.aldevia.xwebkit.ON_CLOSEWINDOWS";

    public final static String ON_SENDXDEVICEDATA = "cn.aldevia.xwebkit.ON_SENDXDEVICEDATA";


    public final static String ON_SHOWPHOTOPICKER = "cn.aldevia.xwebkit.ON_SHOWPHOTOPICKER";
    public final static String ON_SHOWPHOTOPICKER_RESULT = "cn.aldevia.xwebkit.ON_SHOWPHOTOPICKER_RESULT";


    public final static String ON_NOTIFICATION = "cn.aldevia.xwebkit.ON_NOTIFICATION";



    public final static String ON_BLE_STATUS_CHANGED = "cn.aldevia.xwebkit.ON_BLE_STATUS_CHANGED";


    public StringEvent(Object source, String type, String args) {
        super(source, type, args);
    }

    /**
     * Factory that only forwards to the constructor.
     */
    public static StringEvent newInstance(Object source, String type, String args) {
        return new StringEvent(source, type, args);
    }

}
