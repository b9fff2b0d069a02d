package cn.aldevia.ui.wheel;

public interface WheelAdapter {

    int getItemsCount();

    String getItem(int index);

    /**
     * The widest item, in columns.
     */
    int getMaximumLength();
}
