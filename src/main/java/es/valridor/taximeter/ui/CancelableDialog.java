/*
 * Dialog base that records whether it closed by acceptance. wasCancelled starts true and only
 * clickAccept clears it, so cancel, back and outside touches all read as cancelled; prepare resets
 * it for reuse.
 */
package es.valridor.taximeter.ui;

import android.app.Dialog;
import android.content.Context;

import es.valridor.taximeter.R;

public class CancelableDialog extends Dialog {

    private boolean wasCancelled;
    private int type;

    public CancelableDialog(Context context, int type) {
        super(context, R.style.style_dialog);
        wasCancelled = true;
        this.type = type;
    }

    public boolean wasCancelled() {
        return wasCancelled;
    }

    public int getType() {
        return type;
    }

    public void prepare() {
        wasCancelled = true;
    }

    protected void clickAccept() {
        wasCancelled = false;
        dismiss();
    }

    protected void clickCancel() {
        cancel();
    }
}
