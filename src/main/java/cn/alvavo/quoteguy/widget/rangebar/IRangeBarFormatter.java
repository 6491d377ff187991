package cn.alvavo.quoteguy.widget.rangebar;

/**
 * Formats the text shown for a range bar value.
 */
public interface IRangeBarFormatter {

    /**
     * @param index bar index
     * @return formatted String for the slider value.
     */
    String format(String index);

}
