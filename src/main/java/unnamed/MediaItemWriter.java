/*
 * Database callback that either inserts a list of media items row by row and returns their row
 * IDs, or passes the whole list to the client's batch writer, depending on kind.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import kotlin.Unit;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;

public final class MediaItemWriter implements Function1 {
  public final int kind;
  public final CatalogClient catalogClient;
  public final List items;

  public MediaItemWriter(CatalogClient catalogClient, List items, int kind) {
    this.kind = kind;
    this.catalogClient = catalogClient;
    this.items = items;
  }

  @Override
  public final Object invoke(Object receiver) {
    SQLiteConnection connection = (SQLiteConnection) receiver;
    switch (kind) {
      case 0:
        MediaItemInserter inserter = catalogClient.itemInserter;
        ArrayList ids = new ArrayList(10);
        // The statement is prepared once and reused for every item; reset after each step readies
        // it for the next binding.
        SQLiteStatement statement = connection.prepare("INSERT OR IGNORE INTO `media_items` (`profileId`,`type`,`itemId`,`title`,`normalizedTitle`,`poster`,`categoryId`,`categoryName`,`streamUrl`,`containerExt`,`epgId`,`streamNum`,`rating`,`year`,`plot`,`addedTimestamp`,`sortOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        try {
          for (Object item : items) {
            if (item != null) {
              inserter.bind(statement, item);
              statement.step();
              statement.reset();
              ids.add(Long.valueOf(SQLiteConnectionUtil.getLastInsertedRowId(connection)));
            } else {
              // A null item gets -1, so the returned ID list lines up index for index with the
              // input list.
              ids.add(-1L);
            }
          }
        } catch (Throwable th) {
          AutoCloseableKt.closeFinally(statement, th);
          throw th;
        }
        AutoCloseableKt.closeFinally(statement, null);
        return ids;
      // Any kind other than 0 passes the list to the batch writer and returns Unit.INSTANCE.
      default:
        catalogClient.batchWriter.insert(connection, items);
        return Unit.INSTANCE;
    }
  }
}
