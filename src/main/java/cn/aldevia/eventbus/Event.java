package cn.aldevia.eventbus;

import java.util.EventObject;

/**
 * An event on the bus: its source and the type string that EventBus matches listeners by.
 */
public class Event extends EventObject {

    private final String type;

    public Event(Object source, String type) {
        super(source);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
