/*
 * Immutable rule of a smart list: numeric field, operator and time metric indexes plus the value
 * text, all of which ContextMusicSource.getSmartListTracks reads by position.
 */
package prirelor.gmmp.data.smart;

/**
 * One rule of a smart list. field is a position in smart_rule_field, operator a position in that
 * field's operator array; timeMetric is a position in smart_rule_time_metrics, or -1 for none.
 */
public class SmartRule {
    private final int field;
    private final int operator;
    /**
     * Always text; whether it holds a word, a number or a date depends on field.
     */
    private final String value;
    private final int timeMetric;

    public SmartRule(int field, int operator, String value, int timeMetric) {
        this.field = field;
        this.operator = operator;
        this.value = value;
        this.timeMetric = timeMetric;
    }

    public int getField() {
        return field;
    }

    public int getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public int getTimeMetric() {
        return timeMetric;
    }
}
