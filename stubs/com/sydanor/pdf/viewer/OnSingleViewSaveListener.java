// Stand-in for the native PDF viewer's listener (com.sydanor.pdf.viewer): in single page mode
// SPView calls it before it leaves a page, so the caller can save what was drawn on that page.
package com.sydanor.pdf.viewer;

public interface OnSingleViewSaveListener {
    void onSingleViewSave(int pageIndex);
}
