package com.brisalio.widget;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A point of a rectangle a view is aligned by: its centre, an edge midpoint or a corner, named
 * by compass direction (N is the top edge).
 */
public enum Anchor {
    CENTER, N, NE, E, SE, S, SW, W, NW;

    /**
     * The anchor's point in the given rect, e.g. NE of (0, 0, 100, 50) is (100, 0) and S is
     * (50, 50).
     */
    public Point cornerOf(Rect rect) {
        int x = rect.centerX(), y = rect.centerY();
        switch (this) {
        case N: case NE: case NW:
            y = rect.top;
            break;
        case S: case SE: case SW:
            y = rect.bottom;
            break;
        default:
            break;
        }
        switch (this) {
        case W: case NW: case SW:
            x = rect.left;
            break;
        case E: case NE: case SE:
            x = rect.right;
            break;
        default:
            break;
        }
        return new Point(x, y);
    }
}
