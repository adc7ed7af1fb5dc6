/*
 * Database callback that either inserts a list of media items row by row and returns their row
 * IDs, or passes the whole list to the client's batch writer, depending on kind.
 */
package unnamed;

import java.util.List;

public final class MediaItemWriter implements ArgFunction {
  public final int kind;
  public final CatalogClient catalogClient;
  public final List items;

  public MediaItemWriter(CatalogClient catalogClient, List list, int i) {
    this.kind = i;
    this.catalogClient = catalogClient;
    this.items = list;
  }

  @Override
  public final Object apply(Object obj) {
    int i = this.kind;
    List list = this.items;
    CatalogClient catalogClient = this.catalogClient;
    Database db = (Database) obj;
    switch (i) {
      case 0:
        MediaItemInserter inserter = catalogClient.itemInserter;
        GrowableList ids = new GrowableList(10);
        // The statement is prepared once and reused for every item; reset after each step readies
        // it for the next binding.
        SqlStatement where = db.prepare("INSERT OR IGNORE INTO `media_items` (`profileId`,`type`,`itemId`,`title`,`normalizedTitle`,`poster`,`categoryId`,`categoryName`,`streamUrl`,`containerExt`,`epgId`,`streamNum`,`rating`,`year`,`plot`,`addedTimestamp`,`sortOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        try {
          for (Object t : list) {
            if (t != null) {
              inserter.bind(where, t);
              where.step();
              where.reset();
              ids.add(Long.valueOf(SqliteHelpers.lastInsertRowId(db)));
            } else {
              // A null item gets -1, so the returned ID list lines up index for index with the
              // input list.
              ids.add(-1L);
            }
          }
        } catch (Throwable th) {
          try {
            throw th;
          } finally {
            CloseHelper.closeFinally(where, th);
          }
        }
        CloseHelper.closeFinally(where, null);
        return ListBuilders.build(ids);
      // Any kind other than 0 passes the list to the batch writer and returns VoidResult.INSTANCE.
      default:
        catalogClient.batchWriter.writeAll(db, list);
        return VoidResult.INSTANCE;
    }
  }
}
