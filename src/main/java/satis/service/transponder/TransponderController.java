/*
 * Remote contract that returns the route rows found under one transponder object ID.
 */
package satis.service.transponder;

import java.util.List;

public interface TransponderController {
    public List<RouteInfoObject> getTransponderRoutes(Long trID);
}
