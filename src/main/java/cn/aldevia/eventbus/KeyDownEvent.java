/*
 * Carries an Android KeyEvent as the payload of a bus event; KEYCODE_BACK is the only type string
 * it defines and serves as the dispatch key.
 */
package cn.aldevia.eventbus;

import android.view.KeyEvent;

public class KeyDownEvent extends DataEvent<KeyEvent>
{

    public static final String KEYCODE_BACK = "cn.aldevia.xwebkit.KEYCODE_BACK";

    public KeyDownEvent(Object source, String type, KeyEvent args)
    {
        super(source, type, args);
    }

    public static KeyDownEvent newInstance(Object source, String type, KeyEvent args)
    {
        return new KeyDownEvent(source, type, args);
    }
}
