// Stand-in for PagerBottomTabStrip's SimpleTabItemSelectedListener.
package me.majiajie.pagerbottomtabstrip.listener;

public interface SimpleTabItemSelectedListener {
    /**
     * @param index 选中的位置
     * @param old   之前选中的位置
     */
    void onSelected(int index, int old);
}
