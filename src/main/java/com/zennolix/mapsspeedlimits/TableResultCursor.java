/*
 * A forward-only cursor over a jsqlite TableResult whose rows are String arrays. The row index
 * starts at -1, so next() must return true before any getter is used. The numeric getters parse
 * the column string and return 0 for a missing value or table; a non-numeric string throws
 * NumberFormatException. A null table leaves the cursor empty, with getters returning null or 0
 * and next() returning false, and release() returns the cursor to that state.
 */
package com.zennolix.mapsspeedlimits;

import jsqlite.TableResult;

final class TableResultCursor {
    private TableResult resultTable;
    private int rowIndex;
     public void release() {
        if (this.resultTable != null) this.resultTable.clear();
        this.resultTable = null;
        this.rowIndex = -1;
     }
     public double getDouble(int columnIndex) {
         String tmp = this.getString(columnIndex);
         if (tmp == null)
             return 0;
         return Double.valueOf(tmp);
     }
     public int getInt(int columnIndex) {
         String tmp = this.getString(columnIndex);
         if (tmp == null)
             return 0;
         return Integer.valueOf(tmp);
     }
     public long getLong(int columnIndex) {
         String tmp = this.getString(columnIndex);
         if (tmp == null)
             return 0;
         return Long.valueOf(tmp);
     }
     public String getString(int columnIndex) {
         if (this.resultTable == null || this.resultTable.nrows <= this.rowIndex || this.resultTable.ncolumns <= columnIndex)
             return null;
         return ((String[]) this.resultTable.rows.get(this.rowIndex))[columnIndex];
     }
    // Advances to the next row; stays on the current row when there is none, also with no table
    public boolean next() {
        if (this.resultTable != null && this.rowIndex +1< this.resultTable.nrows) {
            this.rowIndex++;
            return true;
        }
        return false;
    }
    public TableResultCursor (TableResult resultTable) {
        if (resultTable == null) return;
        this.resultTable = resultTable;
        this.rowIndex = -1;
    }
}
