/*
 * Database-specific startup job: started by DBInitService.start, stopped by stop.
 */
package satis.dbinit;

public interface DBSpecificInit {
     public void specificOperation();
     public void cancel();
}
