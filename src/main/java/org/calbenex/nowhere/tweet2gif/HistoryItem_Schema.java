/*
 * Describes how HistoryItem records map onto the `HistoryItem` SQLite table for the Orma library:
 * column definitions, the CREATE TABLE text, the INSERT text, and conversion in both directions
 * between a model and statement arguments or cursor rows. Every place that lists columns uses one
 * order (fileName, fileDir, date, url, success, thumbnail, id), so insert placeholders, bound
 * argument positions and cursor offsets line up. Because id comes last, leaving it out for an
 * auto-assigned id only trims the tail of each list.
 */
package org.calbenex.nowhere.tweet2gif;

import android.database.Cursor;

import com.github.gfx.android.orma.BuiltInSerializers;
import com.github.gfx.android.orma.ColumnDef;
import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Schema;
import com.github.gfx.android.orma.core.DatabaseStatement;
import com.github.gfx.android.orma.internal.Aliases;
import com.github.gfx.android.orma.internal.Schemas;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HistoryItem_Schema implements Schema<HistoryItem> {

    /**
     * Shared instance without an alias, registered with Orma's schema registry when the class
     * loads.
     */
    public static final HistoryItem_Schema INSTANCE = Schemas.register(new HistoryItem_Schema());

    /**
     * Table alias taken from a parent column path, or null when the table is queried by its own
     * name; it changes both the escaped alias and the FROM clause.
     */
    private final String alias;

    public final ColumnDef<HistoryItem, Long> id;

    public final ColumnDef<HistoryItem, String> fileName;

    public final ColumnDef<HistoryItem, String> fileDir;

    public final ColumnDef<HistoryItem, Date> date;

    public final ColumnDef<HistoryItem, String> url;

    public final ColumnDef<HistoryItem, Boolean> success;

    public final ColumnDef<HistoryItem, byte[]> thumbnail;

    private final String[] defaultResultColumns;

    public HistoryItem_Schema() {
        this(null);
    }

    public HistoryItem_Schema(Aliases.ColumnPath parent) {
        this.alias = parent != null ? parent.getAlias() : null;
        // The primary key is flagged as auto-valued and autoincrementing, which is what lets the
        // insert paths leave it out and have SQLite assign it.
        this.id =
        new ColumnDef<HistoryItem, Long>(this, "id", long.class, "INTEGER", ColumnDef.PRIMARY_KEY | ColumnDef.AUTO_VALUE | ColumnDef.AUTOINCREMENT) {};
        this.fileName =
        new ColumnDef<HistoryItem, String>(this, "fileName", String.class, "TEXT", 0) {};
        this.fileDir =
        new ColumnDef<HistoryItem, String>(this, "fileDir", String.class, "TEXT", 0) {};
        this.date =
        new ColumnDef<HistoryItem, Date>(this, "date", Date.class, "INTEGER", 0) {};
        this.url =
        new ColumnDef<HistoryItem, String>(this, "url", String.class, "TEXT", 0) {};
        this.success =
        new ColumnDef<HistoryItem, Boolean>(this, "success", boolean.class, "BOOLEAN", 0) {};
        // Only thumbnail is flagged nullable, matching the one column without NOT NULL in the
        // create statement.
        this.thumbnail =
        new ColumnDef<HistoryItem, byte[]>(this, "thumbnail", byte[].class, "BLOB", ColumnDef.NULLABLE) {};
        // This order must match the cursor indices read in newModelFromCursor, because result rows
        // are read by position rather than by name.
        this.defaultResultColumns = new String[] {
            fileName.getQualifiedName(),
            fileDir.getQualifiedName(),
            date.getQualifiedName(),
            url.getQualifiedName(),
            success.getQualifiedName(),
            thumbnail.getQualifiedName(),
            id.getQualifiedName()
        };
    }

    @Override
    public Class<HistoryItem> getModelClass() {
        return HistoryItem.class;
    }

    @Override
    public String getEscapedTableAlias() {
        return this.alias != null ? "`" + this.alias + "`" : null;
    }

    @Override
    public String getTableName() {
        return "HistoryItem";
    }

    @Override
    public String getEscapedTableName() {
        return "`HistoryItem`";
    }

    @Override
    public String getSelectFromTableClause() {
        // With alias h this yields `HistoryItem` AS `h`; without an alias it is just the quoted
        // table name.
        return new StringBuilder().append("`HistoryItem`").append(alias != null ? " AS `" + alias + "`" : "").toString();

    }

    @Override
    public String getCreateTableStatement() {
        // success is declared BOOLEAN but is always written as 1 or 0, and date is stored as an
        // INTEGER produced by the date serializer.
        return "CREATE TABLE `HistoryItem` (`fileName` TEXT NOT NULL, `fileDir` TEXT NOT NULL, `date` INTEGER NOT NULL, `url` TEXT NOT NULL, `success` BOOLEAN NOT NULL, `thumbnail` BLOB , `id` INTEGER PRIMARY KEY AUTOINCREMENT)";

    }

    @Override
    public String[] getDefaultResultColumns() {
        return this.defaultResultColumns;
    }

    @Override
    public List<String> getCreateIndexStatements() {
        return Collections.<String>emptyList();
    }

    @Override
    public String getInsertStatement(int conflictAlgorithm, boolean withoutAutoId) {

        // For example, conflictAlgorithm 4 with withoutAutoId true produces INSERT OR IGNORE INTO
        // `HistoryItem` with six columns and six placeholders; any code outside 0 to 5 throws
        // before the column list is appended.
        StringBuilder buff = new StringBuilder();
        buff.append("INSERT");

        // 0 = none, 1 = rollback, 2 = abort, 3 = fail, 4 = ignore, 5 = replace
        switch (conflictAlgorithm) {
            case 0:
                break;
            case 1:
                buff.append(" OR ROLLBACK");
                break;
            case 2:
                buff.append(" OR ABORT");
                break;
            case 3:
                buff.append(" OR FAIL");
                break;
            case 4:
                buff.append(" OR IGNORE");
                break;
            case 5:
                buff.append(" OR REPLACE");
                break;
            default:
                throw new IllegalArgumentException("Invalid OnConflict algorithm: " + conflictAlgorithm);
        }

        // Leaving out id lets AUTOINCREMENT assign it; otherwise the model's id is written as the
        // seventh value.
        if (withoutAutoId) {
             buff.append(" INTO `HistoryItem` (`fileName`,`fileDir`,`date`,`url`,`success`,`thumbnail`) VALUES (?,?,?,?,?,?)");
        } else {
             buff.append(" INTO `HistoryItem` (`fileName`,`fileDir`,`date`,`url`,`success`,`thumbnail`,`id`) VALUES (?,?,?,?,?,?,?)");
        }

        return buff.toString();
    }

    @Override
    public Object[] convertToArgs(OrmaConnection conn, HistoryItem model, boolean withoutAutoId) {
        // Slots follow the insert column order; the seventh slot exists only when id is written
        // explicitly.
        Object[] result = new Object[withoutAutoId ? 6 : 7];

        // Each NOT NULL column is checked first, so a missing value fails here with the field
        // named instead of as a database constraint error.
        if (model.getFileName() == null) {
           throw new IllegalArgumentException("HistoryItem.fileName must not be null, or use @Nullable to declare it as NULL");
        }
        result[0] = model.getFileName();

        if (model.getFileDir() == null) {
           throw new IllegalArgumentException("HistoryItem.fileDir must not be null, or use @Nullable to declare it as NULL");
        }
        result[1] = model.getFileDir();

        if (model.getDate() == null) {
           throw new IllegalArgumentException("HistoryItem.date must not be null, or use @Nullable to declare it as NULL");
        }
        result[2] = BuiltInSerializers.serializeDate(model.getDate());

        if (model.getUrl() == null) {
           throw new IllegalArgumentException("HistoryItem.url must not be null, or use @Nullable to declare it as NULL");
        }
        result[3] = model.getUrl();

        // success is stored as an integer flag, so true becomes 1.
        result[4] = model.isSuccess() ? 1 : 0;

        // A null thumbnail leaves its slot null, which the database stores as NULL.
        if (model.getThumbnail() != null) {
           result[5] = model.getThumbnail();
        }
        if (!withoutAutoId) result[6] = model.getId();

        return result;
    }

    @Override
    public void bindArgs(OrmaConnection conn, DatabaseStatement stmt, HistoryItem model, boolean withoutAutoId) {
        // Statement parameters are 1-based, so position n here corresponds to array slot n-1 in
        // convertToArgs and to the nth placeholder of the insert statement.
        stmt.bindString(1, model.getFileName());

        stmt.bindString(2, model.getFileDir());

        stmt.bindLong(3, BuiltInSerializers.serializeDate(model.getDate()));

        stmt.bindString(4, model.getUrl());

        stmt.bindLong(5, model.isSuccess() ? 1 : 0);

        if (model.getThumbnail() != null) {
            stmt.bindBlob(6, model.getThumbnail());
        } else {
            stmt.bindNull(6);
        }

        if (!withoutAutoId) {
        stmt.bindLong(7, model.getId());

        }
    }

    @Override
    public HistoryItem newModelFromCursor(OrmaConnection conn, Cursor cursor, int _offset) {
        // _offset is the index of this table's first column in the row. With _offset 3, fileName
        // is read from column 3 and id from column 9.
        HistoryItem model = new HistoryItem();

        model.fileName = cursor.getString(0 + _offset);

        model.fileDir = cursor.getString(1 + _offset);

        model.date = BuiltInSerializers.deserializeDate(cursor.getLong(2 + _offset));

        model.url = cursor.getString(3 + _offset);

        // Any nonzero stored value reads back as true.
        model.success = cursor.getLong(4 + _offset) != 0;

        // The null check keeps an absent thumbnail as null instead of reading a blob from that
        // column.
        model.thumbnail = cursor.isNull(5 + _offset) ? null : cursor.getBlob( 5 + _offset);

        model.id = cursor.getLong(6 + _offset);

        return model;
    }

}
