/*
 * Both calls do nothing, so the MySQL setup path has no extra work.
 */
package satis.dbinit;

public class MySQLSpecificOperation implements DBSpecificInit{

    @Override
    public void specificOperation() {
        
        
    }

    @Override
    public void cancel() {
    }

}
