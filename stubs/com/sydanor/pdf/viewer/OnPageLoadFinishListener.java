// Stand-in for the native PDF viewer's listener (com.sydanor.pdf.viewer): told by SPView once
// the pages of a document are laid out in the view.
package com.sydanor.pdf.viewer;

public interface OnPageLoadFinishListener {
    void onPageLoadFinish(int pageCount);
}
