/*
 * Shows a bottom popup with one scrolling wheel per column of strings and reports the chosen item
 * of each column. The constructor inflates the layout, builds a WheelView for each inner list of
 * datas and preselects positions from currentItems. show anchors the popup at the bottom of a
 * view, and the Done and Cancel labels dismiss it and notify the OnSelectListener. datas and
 * wheelViews share one index per column, which onClick relies on to map each wheel's position back
 * to its string.
 */
package cn.aldevia.ui.wheel;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.aldevia.xwebkit.R;

import java.util.ArrayList;
import java.util.List;

public class MultiStringWheel extends PopupWindow implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvDone;
    private TextView tvCancel;
    private List<List<String>> datas;
    /**
     * Filled in the same order as datas, so wheelViews.get(i) shows datas.get(i).
     */
    private final ArrayList<WheelView> wheelViews = new ArrayList<>();

    private OnSelectListener onSelectListener = null;

    public interface OnSelectListener {
        /**
         * str and indexs hold one entry per column, in column order.
         */
        void onDone(List<String> str, List<Integer> indexs);

        void onCancel();
    }

    public MultiStringWheel(Context context, String type, List<List<String>> datas, List<Double> currentItems) {
        this.datas = datas;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout must contain tv_cancel, tv_title, tv_done and ll_wheelview, all looked up
        // below.
        final View view = inflater.inflate(R.layout.popselect_time_wind_layout, null);
        this.setOutsideTouchable(true);
        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it without calling
        // the listener.
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        this.setTouchable(true);
        this.setAnimationStyle(R.style.AnimBottom);

        tvCancel = view.findViewById(R.id.tv_cancel);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDone = view.findViewById(R.id.tv_done);
        tvCancel.setOnClickListener(this);
        tvDone.setOnClickListener(this);

        tvTitle.setText(type);

        LinearLayout llWheelview = view.findViewById(R.id.ll_wheelview);

        for (int i = 0; i < datas.size(); i++) {
            List<String> data = datas.get(i);
            WheelView wheelView = new WheelView(context);
            // Width 0 with weight 1 gives every column an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wheelView.setLayoutParams(params);
            wheelView.setCyclic(true);
            wheelView.setVisibleItems(5);
            wheelView.setAdapter(new StringsWheelAdapter(data));
            wheelView.setVisibility(View.VISIBLE);
            llWheelview.addView(wheelView);
            wheelViews.add(wheelView);
            // Positions arrive as Doubles and are truncated by intValue, e.g. 2.0 selects item 2;
            // columns past the end of currentItems keep the wheel's default position.
            if (currentItems.size() > i) {
                wheelView.setCurrentItem(currentItems.get(i).intValue());
            }
        }
    }

    /**
     * 展示
     */
    public void show(View view) {
        // A popup that is already showing is dismissed first, so it is placed again against the
        // new anchor view.
        if (this.isShowing()) {
            this.dismiss();
            showAtLocation(view, Gravity.BOTTOM, 0, 0);
        } else {
            showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                this.dismiss();
                if (onSelectListener != null) {
                    onSelectListener.onCancel();
                }
                break;

            case R.id.tv_done:
                // The popup is dismissed before the listener runs, and also when no listener is
                // set.
                this.dismiss();
                if (onSelectListener != null) {
                    List<String> resultStrings = new ArrayList<>();
                    List<Integer> indexs = new ArrayList<>();
                    // Example: columns [a, b] and [x, y, z] with the wheels at 1 and 2 give
                    // onDone([b, z], [1, 2]).
                    for (int i = 0; i < wheelViews.size(); i++) {
                        indexs.add(wheelViews.get(i).getCurrentItem());
                        resultStrings.add(datas.get(i).get(wheelViews.get(i).getCurrentItem()));
                    }
                    onSelectListener.onDone(resultStrings, indexs);
                }
                break;
        }
    }

    /**
     * 设置监听
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * 设置选项名称
     */
    public void setActionName(final String doneAction, final String cancelAction) {
        // Both labels change only when both texts are non-empty; otherwise the layout's labels
        // stay.
        if (!TextUtils.isEmpty(doneAction) && !TextUtils.isEmpty(cancelAction)) {
            tvDone.setText(doneAction);
            tvCancel.setText(cancelAction);
        }
    }
}
