package com.solravio.page;

/**
 * A page with records: rows, record keys and their selection, operations and cell links.
 */
public interface PageNavigable {
  Object[] getRecords() throws Exception;

  String[] getRecordKeys() throws Exception;

  boolean checkRecord(String recordKey);

  OperationButton[] getOperations();

  Page navigateToCell(int row, String propertyName) throws Exception;

  Page navigateToCellIndex(int row, String propertyName, int index) throws Exception;

  Page navigateToCellValue(int row, String propertyName, String caption) throws Exception;

  String getViewName() throws Exception;
}
