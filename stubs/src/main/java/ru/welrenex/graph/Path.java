/* Stand-in for the workbench's graph layout library (ru.welrenex.graph): a polyline an edge follows. */
package ru.welrenex.graph;

import java.awt.Polygon;

public class Path extends Polygon
{
    /** Angle of the last segment, in radians. */
    public double getLastSegmentAngle()
    {
        if( npoints < 2 )
            return 0;
        return Math.atan2(ypoints[npoints - 1] - ypoints[npoints - 2], xpoints[npoints - 1] - xpoints[npoints - 2]);
    }
}
