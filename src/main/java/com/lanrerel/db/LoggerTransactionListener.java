/*
 * Writes one log record for each transaction event, all at the level fixed at construction, with
 * the event name as message and the transaction as argument.
 */
package com.lanrerel.db;

import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

public class LoggerTransactionListener implements TransactionListener {

  private final Logger logger;
  private final Level level;

  public LoggerTransactionListener(Logger logger, Level level) {
    super();
    if (logger == null)
      throw new NullPointerException();
    this.logger = logger;
    // Only the logger is checked for null; the level is kept as given and passed to every log
    // call.
    this.level = level;
  }

  @Override
  public void finishTransaction(DBTransaction transaction)
      throws DatabaseException {
    logger.log(this, level, "finishTransaction", transaction);
  }

  @Override
  public void prepareToCommit(DBTransaction transaction) {
    logger.log(this, level, "prepareToCommit", transaction);
  }

  @Override
  public void transactionAborted(DBTransaction transaction) {
    logger.log(this, level, "transactionAborted", transaction);
  }

  @Override
  public void transactionBegin(DBTransaction transaction) {
    logger.log(this, level, "transactionBegin", transaction);
  }

  @Override
  public void transactionCommitted(DBTransaction transaction) {
    logger.log(this, level, "transactionCommitted", transaction);
  }
}
