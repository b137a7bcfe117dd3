// Stand-in for the native PDF viewer's listener (com.sydanor.pdf.viewer): told by SPView when
// the page shown at the top of the view changes.
package com.sydanor.pdf.viewer;

public interface OnPageChangeListener {
    void onPageChanged(int pageIndex, int pageCount);
}
