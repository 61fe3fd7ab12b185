/*
 * Opens one RxOrmaConnection and hands out HistoryItem selectors, deleters and inserters that all
 * share it. Callers get an instance through builder(context).build(), which opens the connection
 * over SCHEMAS. After that, each selector, deleter or inserter method creates a new object on that
 * connection.
 */
package org.calbenex.nowhere.tweet2gif;

import android.content.Context;

import com.github.gfx.android.orma.OrmaDatabaseBuilderBase;
import com.github.gfx.android.orma.Schema;
import com.github.gfx.android.orma.rx.RxInserter;
import com.github.gfx.android.orma.rx.RxOrmaConnection;

import java.util.Arrays;
import java.util.List;

public class OrmaDatabase
{
    /**
     * Read by Builder.getSchemaHash whenever the base builder asks for the hash.
     */
    public static String SCHEMA_HASH = "3267E3DB8E09CF415A82AB626F8AFB18C612A4CE3AA445A4E6E3F95950AA858D";

    /**
     * One-element list holding only the HistoryItem schema; build passes it to the connection.
     */
    public static final List<Schema<?>> SCHEMAS = Arrays.asList(HistoryItem_Schema.INSTANCE);

    private final RxOrmaConnection connection;

    public static class Builder extends OrmaDatabaseBuilderBase<Builder>
    {
        public Builder(Context context)
        {
            super(context);
        }

        @Override
        protected String getSchemaHash() {
            return OrmaDatabase.SCHEMA_HASH;
        }

        /**
         * fillDefaults completes the builder's settings before the connection is created with
         * SCHEMAS.
         */
        public OrmaDatabase build() {
            return new OrmaDatabase(new RxOrmaConnection(fillDefaults(), SCHEMAS));
        }
    }

    public OrmaDatabase(RxOrmaConnection connection)
    {
        this.connection = connection;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public HistoryItem_Selector selectFromHistoryItem()
    {
        return new HistoryItem_Selector(connection, HistoryItem_Schema.INSTANCE);
    }

    public HistoryItem_Deleter deleteFromHistoryItem()
    {
        return new HistoryItem_Deleter(connection, HistoryItem_Schema.INSTANCE);
    }

    /**
     * Single insert: prepares an inserter with the defaults below and returns the long that
     * executeAndClose gives for item.
     */
    public long insertIntoHistoryItem(HistoryItem item)
    {
        return
                prepareInsertIntoHistoryItem()
                .executeAndClose(item);
    }

    public RxInserter<HistoryItem> prepareInsertIntoHistoryItem()
    {
        // Defaults are 0 for newValuesSize and true for replaceOnConflict.
        return prepareInsertIntoHistoryItem(0, true);
    }

    public RxInserter<HistoryItem> prepareInsertIntoHistoryItem(int newValuesSize, boolean replaceOnConflict)
    {
        return new RxInserter<HistoryItem>(connection, HistoryItem_Schema.INSTANCE, newValuesSize, replaceOnConflict);
    }
}
