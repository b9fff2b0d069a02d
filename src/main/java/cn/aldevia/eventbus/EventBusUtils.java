package cn.aldevia.eventbus;

/**
 * Holds the one EventBus that every part of the app shares.
 */
public class EventBusUtils {

    private static final EventBus eventBus = new EventBus();

    public static EventBus getInstance() {
        return eventBus;
    }
}
