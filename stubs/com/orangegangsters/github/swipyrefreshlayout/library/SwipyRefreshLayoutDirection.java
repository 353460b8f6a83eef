// Stand-in for SwipyRefreshLayoutDirection of the SwipyRefreshLayout library (com.github.orangegangsters:swipy),
// which no registry serves: the edge a refresh was pulled from.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM
}
