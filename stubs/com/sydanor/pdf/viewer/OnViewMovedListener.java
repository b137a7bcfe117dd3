// Stand-in for the native PDF viewer's listener (com.sydanor.pdf.viewer): told by SPView after
// its content was scrolled, with the new scroll position.
package com.sydanor.pdf.viewer;

public interface OnViewMovedListener {
    void onViewMoved(int scrollX, int scrollY);
}
