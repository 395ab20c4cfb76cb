/*
 * Callback for DBMediator.workWithDB, handed both a Connection and a Statement.
 */
package satis.spectrum.sm;

import java.sql.Connection;
import java.sql.Statement;

public interface Executor {
    public void doIt(Connection c, Statement s) throws Exception;
}
