/*
 * Single-method listener that the event bus calls with each matching Event.
 */
package cn.aldevia.eventbus;

public interface EventListener extends java.util.EventListener {

    void performed(Event event);
}
