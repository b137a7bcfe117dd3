/*
 * Turns collected strokes into ink annotations. For each SPHandwritingInfo it maps points from the
 * page's scale-1 view area into PDF page space and groups strokes by color and width. It then adds
 * one ink annotation per group carrying the author, lock and info, and refreshes the page.
 * Multiply blending applies to every annotation when set.
 */
package com.almetix.iapppdf.handwritingutil;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 把笔迹写入文档：每页每种笔（颜色、笔宽）一个墨迹批注，作者为用户名
 */
public class SPHandwritingUtils {

    private final SPView pdfView;
    private final LinkedList<SPHandwritingInfo> infos;
    private final boolean multiplyBlend;

    public SPHandwritingUtils(SPView pdfView, LinkedList<SPHandwritingInfo> infos, boolean multiplyBlend) {
        this.pdfView = pdfView;
        this.infos = infos;
        this.multiplyBlend = multiplyBlend;
    }

    public void saveHandwriting() {
        SPDocument doc = pdfView.getDocument();
        for (SPHandwritingInfo info : infos) {
            SPPage page = doc.getPages().getPage(info.pageIndex);
            RectF bounds = pdfView.getPageView1fBounds(info.pageIndex);
            SPRect box = page.getBox();
            // These are the view-to-page factors; a page 612 units wide shown 306 px wide at scale
            // 1 gives sx = 2.
            float sx = page.getWidth() / bounds.width();
            float sy = page.getHeight() / bounds.height();

            // Insertion order keeps the annotations in the order in which each pen was first used.
            Map<String, List<SPHandwritingInfo.Stroke>> pens = new LinkedHashMap<String, List<SPHandwritingInfo.Stroke>>();
            for (SPHandwritingInfo.Stroke stroke : info.strokes) {
                // Strokes with the same color and width, keyed as for example "-16777216/2.0",
                // share one annotation.
                String key = stroke.penColor + "/" + stroke.penWidth;
                if (!pens.containsKey(key)) {
                    pens.put(key, new ArrayList<SPHandwritingInfo.Stroke>());
                }
                pens.get(key).add(stroke);
            }
            for (List<SPHandwritingInfo.Stroke> strokes : pens.values()) {
                SPHandwritingInfo.Stroke pen = strokes.get(0);
                // The stroke width is taken from the drawing layer to the page view via sizeScale,
                // then to page units via sx.
                float width = pen.penWidth * info.sizeScale * sx;
                float[][] paths = new float[strokes.size()][];
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                float pressure = 0;
                int count = 0;
                for (int i = 0; i < strokes.size(); i++) {
                    List<SPTimedPoint> points = strokes.get(i).points;
                    paths[i] = new float[points.size() * 2];
                    for (int j = 0; j < points.size(); j++) {
                        SPTimedPoint p = points.get(j);
                        float x = box.llx + p.x * sx;
                        // View y grows downward and PDF y upward, so y is measured down from the
                        // box top; with ury 792 and sy 2, point (10, 20) maps to (llx + 20, 752).
                        float y = box.ury - p.y * sy;
                        paths[i][j * 2] = x;
                        paths[i][j * 2 + 1] = y;
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                        pressure += p.pressure;
                        count++;
                    }
                }
                // The width is scaled by the mean pressure of all points in the group. A mean of
                // 0.5 halves it, and zero total pressure leaves it unscaled.
                if (info.usePressure && count > 0 && pressure > 0) {
                    width = width * pressure / count;
                }
                SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_INK);
                annot.setTitle(info.userName);
                if (!TextUtils.isEmpty(info.uniqueName)) {
                    annot.setUniqueName(info.uniqueName);
                }
                annot.setAnnotInfo(info.annotInfo);
                annot.setLocked(info.locked);
                // The channels become fractions from 0 to 1; alpha is dropped.
                annot.setColor(new float[] { Color.red(pen.penColor) / 255f, Color.green(pen.penColor) / 255f,
                        Color.blue(pen.penColor) / 255f });
                annot.setBorderWidth(width);
                annot.setInkList(paths);
                // The rectangle is padded by the stroke width on each side so thick lines fit
                // inside it.
                annot.setRect(new float[] { minX - width, minY - width, maxX + width, maxY + width });
                if (multiplyBlend) {
                    annot.setBlendMode("Multiply");
                }
                // This is called after all properties are set, so the appearance reflects them.
                annot.updateAppearance();
            }
            doc.refreshPage(info.pageIndex, false);
        }
    }
}
