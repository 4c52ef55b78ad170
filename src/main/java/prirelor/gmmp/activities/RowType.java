/*
 * Immutable pair of ids for one field type of a smart rule row, both fixed in the constructor.
 */
package prirelor.gmmp.activities;

/**
 * What a smart rule field offers: its operator list and the layout its value goes in.
 */
class RowType {
    final int operatorArrayId;
    final int layoutId;

    RowType(int operatorArrayId, int layoutId) {
        this.operatorArrayId = operatorArrayId;
        this.layoutId = layoutId;
    }
}
