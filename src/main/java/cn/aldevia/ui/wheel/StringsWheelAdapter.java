/*
 * Supplies a fixed list of strings to a wheel and estimates the widest item for layout.
 */
package cn.aldevia.ui.wheel;

import java.util.List;

public class StringsWheelAdapter implements WheelAdapter {
    private List<String> strings;

    public StringsWheelAdapter(List<String> strings) {
        this.strings = strings;
    }

    @Override
    public int getItemsCount() {
        return strings.size();
    }

    @Override
    public String getItem(int index) {
        return strings.get(index);
    }

    @Override
    public int getMaximumLength() {
        // Width is measured with length below, not String.length.
        int max = 0;
        for (String s : strings) {
            max = Math.max(length(s), max);
        }
        return max;
    }

    private static boolean isAscii(char s) {
        return (s / 128 == 0);
    }

    /**
     * Counts one unit per character below 128 and two for any other, e.g. "ab中" gives 4; a null
     * string counts as 0.
     */
    private static int length(String s)
    {
        if (s == null) {
            return 0;
        }
        char[] c = s.toCharArray();
        int len = 0;
        for (int i = 0; i < c.length; i++) {
            len++;
            if (!isAscii(c[i])) {
                len++;
            }
        }
        return len;
    }
}
