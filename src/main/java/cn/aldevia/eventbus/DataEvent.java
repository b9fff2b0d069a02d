/*
 * Extends Event with one typed payload, which is set at construction and read through getArgs.
 */
package cn.aldevia.eventbus;

public class DataEvent<A> extends Event {

    protected A args;

    public DataEvent(Object source, String type, A args) {
        super(source, type);
        this.args = args;
    }

    public A getArgs() {
        return args;
    }
}
