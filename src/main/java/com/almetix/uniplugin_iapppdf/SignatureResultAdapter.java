package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almetix.iapppdf.signature.GMSignSealInfo;
import com.almetix.ireader.core.KgOfdSignature;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.viewer.SignInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the signature result dialog, one per signature or seal: signer, date, valid or not.
 * An OFD document (doc type 1) lists its OFD signatures; a PDF lists its signatures and seals,
 * then the adobe signatures.
 */
public class SignatureResultAdapter extends BaseAdapter {
    private final Context context;
    private final int docType;
    private final List<Object> items = new ArrayList<>();

    public SignatureResultAdapter(Context context, int docType, List<KgOfdSignature> ofdSignatures,
                                  List<SPAnnotation> pdfSignatures, List<GMSignSealInfo> adobeSignatures) {
        this.context = context;
        this.docType = docType;
        setDatas(ofdSignatures, pdfSignatures, adobeSignatures);
    }

    public void setDatas(List<KgOfdSignature> ofdSignatures, List<SPAnnotation> pdfSignatures,
                         List<GMSignSealInfo> adobeSignatures) {
        items.clear();
        if (docType == 1) {
            if (ofdSignatures != null) items.addAll(ofdSignatures);
        } else {
            if (pdfSignatures != null) items.addAll(pdfSignatures);
            if (adobeSignatures != null) items.addAll(adobeSignatures);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.signature_result_item, parent, false);
        TextView user = (TextView) row.findViewById(R.id.sign_user);
        TextView date = (TextView) row.findViewById(R.id.sign_date);
        TextView state = (TextView) row.findViewById(R.id.sign_state);
        Object item = items.get(position);
        boolean valid;
        if (item instanceof KgOfdSignature) {
            valid = bindOfd((KgOfdSignature) item, user, date);
        } else if (item instanceof SPAnnotation) {
            valid = bindPdf((SPAnnotation) item, user, date);
        } else {
            valid = bindAdobe((GMSignSealInfo) item, user, date);
        }
        state.setText(valid ? "签章有效" : "签章无效");
        state.setTextColor(valid ? 0xFF1E9E3C : 0xFFD03030);
        return row;
    }

    /**
     * Shows signer and date of a PDF signature or seal from the result its check stored; a seal is
     * valid when both its document hash and its digital signature are. A signature the check
     * could not handle (no stored result) shows the annotation's author and date as invalid.
     */
    private boolean bindPdf(SPAnnotation annotation, TextView user, TextView date) {
        SignInfo info = annotation.getSignatureInfo();
        if (info == null) {
            user.setText(annotation.getTitle());
            date.setText(annotation.getModifiedDate());
            return false;
        }
        user.setText(info.getSignUser());
        date.setText(info.getSignDate());
        return info.isValid() && info.isKGDigitalValid();
    }

    private boolean bindAdobe(GMSignSealInfo info, TextView user, TextView date) {
        user.setText(info.getSigner());
        date.setText(info.getSignDate());
        return info.isValid();
    }

    /**
     * An OFD signature is valid when every file it signed still matches its recorded digest.
     */
    private boolean bindOfd(KgOfdSignature signature, TextView user, TextView date) {
        user.setText(signature.getProviderName());
        date.setText(signature.getSignDateTime());
        return signature.sigVerify(0) == 0L;
    }
}
