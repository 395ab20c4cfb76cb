/*
 * Declares the one accessor through which a configuration exposes its child items.
 */
package satis.xmlconf;

import java.util.Vector;

public interface DatasInterface {
    public Vector<?> getChildren();
}
