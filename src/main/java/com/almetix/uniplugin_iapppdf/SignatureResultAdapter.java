package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.almetix.iapppdf.signature.GMSignSealInfo;
import com.almetix.ireader.core.KgOfdSignature;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.viewer.SignInfo;

import java.util.List;

/**
 * Rows of the signature result dialog, one per signature or seal: signer, date, valid or not.
 * An OFD document (doc type 1) lists its OFD signatures; a PDF lists its signatures and seals.
 * The GM seal list is taken and left out: GMSignSealInfo carries nothing to show.
 */
public class SignatureResultAdapter extends ArrayAdapter<Object> {
    private final int docType;

    public SignatureResultAdapter(Context context, int docType, List<KgOfdSignature> ofdSignatures,
                                  List<SPAnnotation> pdfSignatures, List<GMSignSealInfo> adobeSignatures) {
        super(context, R.layout.signature_result_item, R.id.sign_user);
        this.docType = docType;
        setDatas(ofdSignatures, pdfSignatures, adobeSignatures);
    }

    public void setDatas(List<KgOfdSignature> ofdSignatures, List<SPAnnotation> pdfSignatures,
                         List<GMSignSealInfo> adobeSignatures) {
        clear();
        if (docType == 1) {
            if (ofdSignatures != null) addAll(ofdSignatures);
        } else {
            if (pdfSignatures != null) addAll(pdfSignatures);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TextView user = (TextView) row.findViewById(R.id.sign_user);
        TextView date = (TextView) row.findViewById(R.id.sign_date);
        TextView state = (TextView) row.findViewById(R.id.sign_state);
        Object item = getItem(position);
        boolean valid;
        if (item instanceof KgOfdSignature) {
            valid = bindOfd((KgOfdSignature) item, user, date);
        } else {
            valid = bindPdf((SPAnnotation) item, user, date);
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

    /**
     * An OFD signature is valid when every file it signed still matches its recorded digest.
     */
    private boolean bindOfd(KgOfdSignature signature, TextView user, TextView date) {
        user.setText(signature.getProviderName());
        date.setText(signature.getSignDateTime());
        return signature.sigVerify(0) == 0L;
    }
}
