/*
 * Builds queries over HistoryItem rows on an Rx-enabled Orma connection, carrying the schema so
 * column references and the table alias stay consistent through chained calls.
 */
package org.calbenex.nowhere.tweet2gif;

import com.github.gfx.android.orma.rx.RxOrmaConnection;
import com.github.gfx.android.orma.rx.RxSelector;

public class HistoryItem_Selector extends RxSelector<HistoryItem, HistoryItem_Selector> {

    final HistoryItem_Schema schema;

    public HistoryItem_Selector(RxOrmaConnection conn, HistoryItem_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copying the schema reference keeps clones bound to the same alias.
     */
    public HistoryItem_Selector(HistoryItem_Selector rhs) {
        super(rhs);
        this.schema = rhs.getSchema();
    }

    @Override
    public HistoryItem_Selector clone() {
        return new HistoryItem_Selector(this);
    }

    @Override
    public HistoryItem_Schema getSchema() {
        return schema;
    }

    /**
     * Ids come from AUTOINCREMENT, so later inserts sort first.
     */
    public HistoryItem_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

}
